/*
 * Checks the rules under the model jobs on the same sample model. These are what a refused value
 * leaves behind, which handlers run, the checks of value validators, propagation to calculated
 * nodes, filtered and merged tables, and the row limits of a table. The class reuses the static
 * helpers of ModelJobsTest, and its own @BeforeAll stores the model into ModelJobsTest.model, so
 * the helpers work whichever class runs first. Refusals are asserted through the alert id of the
 * ConstraintsException and then through the value the node kept.
 */
package com.calbetra.model;

import static com.calbetra.model.ModelJobsTest.G;
import static com.calbetra.model.ModelJobsTest.column;
import static com.calbetra.model.ModelJobsTest.set;
import static com.calbetra.model.ModelJobsTest.table;
import static com.calbetra.model.ModelJobsTest.value;
import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.AbstractVersion;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.AlertResult;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the model jobs rest on: constraint behaviours, change handlers, value validators,
 * propagation and the limits of row operations.
 */
class ModelRulesTest {

	Document doc;

	@BeforeAll
	static void register() {
		ProfileRegistry.registerAll("sample");
		// The shared helpers read ModelJobsTest.model, so it must be set here before any test.
		ModelJobsTest.model = ((AbstractVersion) ProfileRegistry.find("sample")).getModel();
	}

	@AfterAll
	static void clear() {
		ProfileRegistry.clear();
	}

	@BeforeEach
	void newDocument() {
		doc = new DefaultDocument();
		ModelJobsTest.model.initialize(doc);
	}

	/** Sets a value that must be refused and returns the exception. */
	ConstraintsException refused(Context ctx, String id, Object v) {
		// assertThrows fails the test when the update is accepted.
		return assertThrows(ConstraintsException.class, () -> set(doc, ctx, id, v));
	}

	@Test
	void constraintViolationsFollowTheBehaviourOfTheirNode() throws Exception {
		// restore: pattern of a string (text default), bounds of an integer (node default)
		set(doc, G, "zip", "8000");
		ChangeEvent event = new ChangeEvent();
		assertThrows(ConstraintsException.class,
				() -> ModelJobsTest.model.updateValue(doc, G, "zip", "80a0", event, UpdateFlags.USER));
		assertEquals("8000", value(doc, G, "zip"));
		// The event still lists zip although the value ended where it was.
		assertTrue(event.getChangedKeys().contains(new ContextKey(G, "zip")));
		// 3000 is past the bound of taxYear, which keeps its 2024 default.
		assertEquals("inttoolong", refused(G, "taxYear", 3000).getAlertId());
		assertEquals(2024L, value(doc, G, "taxYear"));
		set(doc, G, "ahvNumber", "756.9217.0769.85");
		assertEquals("stringwrongpattern", refused(G, "ahvNumber", "123").getAlertId());
		// The accepted dotted number is stored without its dots, and the refused one leaves it.
		assertEquals("7569217076985", value(doc, G, "ahvNumber"));
		// set null: the node's behaviour, then the one of its minimum length
		set(doc, G, "customerCode", "abc");
		assertEquals("stringwrongpattern", refused(G, "customerCode", "ab1").getAlertId());
		// The pattern breach empties the field instead of restoring "abc".
		assertNull(value(doc, G, "customerCode"));
		set(doc, G, "spouseName", "Anna");
		assertEquals("stringtooshort", refused(G, "spouseName", "A").getAlertId());
		assertNull(value(doc, G, "spouseName"));
		// adjust: to the violated bound (node behaviour), to the maximum length
		assertEquals("inttoolong", refused(G, "rooms", 50).getAlertId());
		// Adjust clamps to the broken bound: 50 becomes the maximum 20, and 0 the minimum 1.
		assertEquals(20L, value(doc, G, "rooms"));
		refused(G, "rooms", 0);
		assertEquals(1L, value(doc, G, "rooms"));
		assertEquals("stringtoolong", refused(G, "name", "abcde".repeat(10)).getAlertId());
		// Fifty characters are cut to forty and upper-cased by the change handler.
		assertEquals("ABCDE".repeat(8), value(doc, G, "name"));
		// enumeration restriction: the entry's value is stored, others are refused
		set(doc, G, "married", "y");
		// Lower-case "y" matches an entry, and the entry's value "Y" is stored.
		assertEquals("Y", value(doc, G, "married"));
		assertEquals("stringnotinenum", refused(G, "married", "Q").getAlertId());
		assertEquals("Y", value(doc, G, "married"));
		set(doc, G, "civilStatus", "M");
		assertEquals("stringnotinenum", refused(G, "civilStatus", "Q").getAlertId());
		// civilStatus is emptied on a refusal where married kept its value, so each node keeps its
		// own behaviour.
		assertNull(value(doc, G, "civilStatus"));
		// validators proposing a replacement: the node still restores
		set(doc, G, "income", 10);
		assertEquals("problem.negative", refused(G, "income", -5).getAlertId());
		// The validator's replacement is not stored; the earlier 10.0 comes back.
		assertEquals(10.0, value(doc, G, "income"));
		Context child = table("children").getEntryContext(doc, G, 0);
		set(doc, child, "childAge", 7);
		assertEquals("inttoolarge", refused(child, "childAge", 40).getAlertId());
		assertEquals(7L, value(doc, child, "childAge"));
		// an update needs the context of the node's level
		assertThrows(ContextException.class, () -> set(doc, G, "childAge", 1));
	}

	@Test
	void changeHandlersAndConfirmationRun() throws Exception {
		set(doc, G, "loss", -50);
		// A negative loss is stored positive, and -5000 is capped at 1000.
		assertEquals(50.0, value(doc, G, "loss"));
		set(doc, G, "loss", -5000);
		assertEquals(1000.0, value(doc, G, "loss"));
		set(doc, G, "carValue", 1000);
		set(doc, G, "ownsCar", true);
		// Setting ownsCar sets the car value to 0.0.
		assertEquals(0.0, value(doc, G, "carValue"));
		// an update without flags runs no handler
		ModelJobsTest.model.updateValue(doc, G, "name", "low", new ChangeEvent(), UpdateFlags.NONE);
		// Without flags the name handler does not upper-case.
		assertEquals("low", value(doc, G, "name"));
		set(doc, G, "name", "muster");
		set(doc, G, "married", "Y");
		set(doc, G, "zip", "3000");
		set(doc, G, "resetPerson", true);
		// resetPerson empties all three person fields.
		assertNull(value(doc, G, "name"));
		assertNull(value(doc, G, "married"));
		assertNull(value(doc, G, "zip"));
		// confirmation asked before the update, by the node's user change handler only
		ModelInstance zip = (ModelInstance) ModelJobsTest.model.getNode("zip");
		// The zip node's user change handler answers with its confirmation alert and TRUE; the
		// name node has none and gives null.
		AlertResult confirmation = zip.confirmUpdate(doc, G, "8000");
		assertEquals("sample.zip.confirm", confirmation.getAlertId());
		assertEquals(Boolean.TRUE, confirmation.getResult());
		assertNull(((ModelInstance) ModelJobsTest.model.getNode("name")).confirmUpdate(doc, G, "x"));
		// zip is a global field, so a row context is refused here too.
		assertThrows(ContextException.class, () -> zip.confirmUpdate(doc, G.withAttribute("children", 0), "1"));
		// A donation of 5 raises the same alert as 12.32 did in ModelJobsTest.
		assertEquals("donationReceipt", set(doc, G, "donation", 5).getAlertId());
	}

	@Test
	void valueValidatorsRefuseWrongNumbers() throws Exception {
		set(doc, G, "ahvNumber", "7569217076985");
		// The last digit 4 fails the checksum that the 5 above passed.
		assertEquals("error.ahv13.checksum", refused(G, "ahvNumber", "756.9217.0769.84").getAlertId());
		set(doc, G, "uidNumber", "CHE-116.281.710");
		// The prefix and separators are taken out; a bare nine-digit number is accepted as well.
		assertEquals("CHE116281710", value(doc, G, "uidNumber"));
		set(doc, G, "uidNumber", "116281710");
		assertEquals("error.uid.checksum", refused(G, "uidNumber", "CHE-116.281.711").getAlertId());
		// The refused value leaves the previous one.
		assertEquals("116281710", value(doc, G, "uidNumber"));
		set(doc, G, "personId", "12345676");
		assertEquals("error.nestPid.checksum", refused(G, "personId", "12345678").getAlertId());
		set(doc, G, "personId", "123");
		// "12345676" passes, "12345678" fails, and the short "123" is stored as given.
		assertEquals("123", value(doc, G, "personId"));
		assertEquals("stringtooshort", refused(G, "phone", "044 12").getAlertId());
		// Six characters are too short and the extended number too long; the plain number is kept
		// as typed.
		assertEquals("stringtoolong", refused(G, "phone", "+41 (0)44 123 45 67 ext. 89").getAlertId());
		set(doc, G, "phone", "044 123 45 67");
		assertEquals("044 123 45 67", value(doc, G, "phone"));
		// The reference validator refuses "none" with the alert id ERROR.
		assertEquals("ERROR", refused(G, "reference", "none").getAlertId());
		set(doc, G, "reference", "R-1");
		assertEquals("R-1", value(doc, G, "reference"));
		// the key of a dictionary entry may keep its own value
		DictionaryNode flags = (DictionaryNode) ModelJobsTest.model.getNode("flags");
		Context a = flags.createEntry(doc, G, "a", new ChangeEvent(), UpdateFlags.USER);
		flags.createEntry(doc, G, "b", new ChangeEvent(), UpdateFlags.USER);
		set(doc, a, "flagId", "a");
		set(doc, a, "flagId", "c");
		// Setting a's own key again is no clash; renaming it to c changes the key set to b and c,
		// and b is then taken.
		assertEquals(java.util.Set.of("b", "c"), flags.keySet(doc, G));
		assertEquals("notunique", refused(a, "flagId", "b").getAlertId());
	}

	@Test
	void changesPropagateToComputedNodesAndMirroredRows() throws Exception {
		// an overridable calculated node: overridden by hand, back to its expression with null
		set(doc, G, "income", 1000);
		set(doc, G, "deduction", 50);
		set(doc, G, "income", 2000);
		// Once set by hand, the deduction keeps 50 while income changes.
		assertEquals(50.0, value(doc, G, "deduction"));
		assertEquals(Boolean.TRUE, ModelJobsTest.model.getNode("deduction").getProperty(doc, G, "overridden"));
		set(doc, G, "deduction", null);
		// 200.0 is the calculated deduction for an income of 2000.
		assertEquals(200.0, value(doc, G, "deduction"));
		ChangeEvent event = new ChangeEvent();
		ModelJobsTest.model.updateValue(doc, G, "income", 0, event, UpdateFlags.USER);
		// Income 0 changes both calculated nodes in one event and disables deduction, as a null
		// income did.
		assertTrue(event.getChangedKeys().containsAll(Arrays.asList(new ContextKey(G, "deduction"),
				new ContextKey(G, "incomeText"))));
		assertEquals(Boolean.FALSE, ModelJobsTest.model.getNode("deduction").getProperty(doc, G, "enabled"));
		// sums, filtered and merged rows follow the rows of their source
		EntryModel children = table("children");
		String[] names = { "A", "B", "C" };
		long[] ages = { 5, 20, 10 };
		for (int i = 0; i < names.length; i++) {
			Context row = i == 0 ? children.getEntryContext(doc, G, 0) : children.appendRow(doc, G, new ChangeEvent());
			set(doc, row, "childName", names[i]);
			set(doc, row, "childAge", ages[i]);
		}
		// 5 + 20 + 10 = 35; minors holds A and C but not B at 20.
		assertEquals(35L, value(doc, G, "childAgeSum"));
		assertEquals(List.of("A", "C"), column(doc, "minors", "minorName"));
		children.moveRow(doc, G, 2, 0, new ChangeEvent());
		// Moving C to the front reorders minors and persons with it.
		assertEquals(List.of("C", "A"), column(doc, "minors", "minorName"));
		assertEquals(List.of("C", "A", "B"), column(doc, "persons", "personName"));
		set(doc, children.getEntryContext(doc, G, 0), "childAge", 30);
		set(doc, children.getEntryContext(doc, G, 1), "childName", "Ann");
		// C at 30 leaves minors and A, renamed Ann, stays: the sum is 30 + 5 + 20 = 55.
		assertEquals(List.of("Ann"), column(doc, "minors", "minorName"));
		assertEquals(List.of("C", "Ann", "B"), column(doc, "persons", "personName"));
		assertEquals(55L, value(doc, G, "childAgeSum"));
		children.deleteRow(doc, G, 1, new ChangeEvent());
		assertEquals(List.of(), column(doc, "minors", "minorName"));
		assertEquals(List.of("C", "B"), column(doc, "persons", "personName"));
		// Deleting Ann leaves 30 + 20 = 50 and no minors.
		assertEquals(50L, value(doc, G, "childAgeSum"));
		children.clearAll(doc, G, new ChangeEvent());
		// After clearAll the one row left is empty, so the sum is null rather than 0.
		assertNull(value(doc, G, "childAgeSum"));
		assertEquals(Arrays.asList((Object) null), column(doc, "persons", "personName"));
	}

	@Test
	void recalculatingAnUnchangedNodeChangesNothing() throws Exception {
		ExpressionParser parser = ((AbstractVersion) ProfileRegistry.find("sample")).getExpressionContext().getParser();
		set(doc, G, "income", 1000);
		// The dirty flag is reset, so the next asserts show whether recalculate wrote anything.
		doc.setDirty(false);
		// a calculated node whose value stays, then an empty node whose mandatory flag stays
		assertEquals(100.0, ExpressionCompiler.compileExpression(ModelJobsTest.model, parser, "recalculate(deduction)").evaluate(doc, G));
		assertFalse(doc.isDirty());
		// zip is empty; recalculate returns null and again leaves the document clean.
		assertNull(ExpressionCompiler.compileExpression(ModelJobsTest.model, parser, "recalculate(zip)").evaluate(doc, G));
		assertFalse(doc.isDirty());
	}

	@Test
	void rowOperationsHonourTheLimitsOfTheirTable() throws Exception {
		EntryModel debts = table("debts");
		// Three appends after the initial row reach four rows.
		for (int i = 1; i < 4; i++) {
			assertNotNull(debts.appendRow(doc, G, new ChangeEvent()));
		}
		// A fifth row is refused by append and insert alike, which return null rather than
		// throwing.
		assertNull(debts.appendRow(doc, G, new ChangeEvent()));
		assertNull(debts.insertRow(doc, G, 0, new ChangeEvent()));
		assertFalse(debts.canInsertRow(doc, G, 0));
		assertEquals(4, debts.size(doc, G));
		// the rows past the overflow limit
		List<Context> rows = debts.getEntryContexts(doc, G);
		// Rows from index 2 on are past the overflow limit.
		assertEquals(rows.subList(2, 4), debts.getOverflowEntryContexts(doc, G));
		assertEquals(Boolean.TRUE, debts.getProperty(doc, G, "overflown"));
		assertEquals(2, debts.getProperty(doc, G, "overflowIndex"));
		for (int i = 0; i < 4; i++) {
			set(doc, rows.get(i), "debtAmount", 100 * (i + 1));
		}
		// 100 + 200 + 300 + 400 = 1000.
		assertEquals(1000.0, value(doc, G, "debtTotal"));
		set(doc, rows.get(1), "debtAmount", null);
		set(doc, rows.get(2), "debtAmount", null);
		// Rows 1 and 2 were emptied, so 100 and 400 remain, and two rows no longer overflow.
		assertTrue(debts.deleteEmptyRows(doc, G, new ChangeEvent()));
		assertEquals(List.of(100.0, 400.0), column(doc, "debts", "debtAmount"));
		assertEquals(Boolean.FALSE, debts.getProperty(doc, G, "overflown"));
		// With two rows, index 2 is out of range: moveRow throws while canMoveRow answers false.
		assertThrows(IndexOutOfBoundsException.class, () -> debts.moveRow(doc, G, 0, 2, new ChangeEvent()));
		assertFalse(debts.canMoveRow(doc, G, 0, 2));
		// deleting below the minimum gives an empty row back
		debts.deleteRow(doc, G, 0, new ChangeEvent());
		// One row is left after the first delete; deleting it by context reports true and yields
		// one empty row, so the total becomes null.
		assertTrue(debts.deleteRow(doc, G, debts.getEntryContext(doc, G, 0), new ChangeEvent()));
		assertEquals(Arrays.asList((Object) null), column(doc, "debts", "debtAmount"));
		assertNull(value(doc, G, "debtTotal"));
		// The single empty row at the minimum is kept, so nothing changes and false comes back.
		assertFalse(debts.deleteEmptyRows(doc, G, new ChangeEvent()));
		// appendRow needs the context of the level that holds the table, not a row context.
		assertThrows(ContextException.class, () -> debts.appendRow(doc, MapContext.GLOBAL.withAttribute("debts", 0), null));
		// mirrored and merged rows are not edited by hand
		set(doc, table("children").getEntryContext(doc, G, 0), "childAge", 3);
		// Filtered and merged tables refuse inserts and deletes, while children accepts them.
		assertFalse(table("minors").canDeleteRow(doc, G, 0));
		assertFalse(table("minors").canInsertRow(doc, G, 0));
		assertFalse(table("persons").canInsertRow(doc, G, 0));
		assertFalse(table("persons").canDeleteRow(doc, G, 0));
		assertTrue(table("children").canDeleteRow(doc, G, 0));
	}

	@Test
	void filteredRowsShownAgainKeepTheOrderOfTheirSource() throws Exception {
		EntryModel children = table("children");
		String[] names = { "A", "B", "C" };
		long[] ages = { 5, 20, 8 };
		Context[] rows = new Context[3];
		for (int i = 0; i < names.length; i++) {
			rows[i] = i == 0 ? children.getEntryContext(doc, G, 0) : children.appendRow(doc, G, new ChangeEvent());
			set(doc, rows[i], "childName", names[i]);
			set(doc, rows[i], "childAge", ages[i]);
		}
		// C was mirrored while the mirror of B was hidden
		set(doc, rows[1], "childAge", 9);
		// B at 9 shows again between A and C, its place in children, not after C.
		assertEquals(List.of("A", "B", "C"), column(doc, "minors", "minorName"));
		// X is mirrored at the front of the shown rows while the mirror of A, before it, is hidden
		set(doc, rows[0], "childAge", 30);
		set(doc, children.insertRow(doc, G, 1, new ChangeEvent()), "childName", "X");
		// X, inserted at index 1 after the hidden A, is the first row shown.
		assertEquals(List.of("X", "B", "C"), column(doc, "minors", "minorName"));
		set(doc, rows[0], "childAge", 5);
		// When A shows again it goes before X, as in children.
		assertEquals(List.of("A", "X", "B", "C"), column(doc, "minors", "minorName"));
	}
}
