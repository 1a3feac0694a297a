/*
 * Exercises the form model of the sample profile the way a caller would. Values are set with
 * updateValue and read with getValue, and node properties and table rows are inspected through
 * ModelNode and EntryModel. The profile is registered once and its model kept in a static field,
 * while each test gets its own freshly initialised document. The fields and helpers are static and
 * package-visible because ModelRulesTest imports them and assigns model itself. Values written
 * with the USER flag run change handlers and propagation, so the asserted values are those left
 * after both.
 */
package com.calbetra.model;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.AbstractVersion;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.nodes.TextValueNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the form model, run as a caller does: the model of the registered sample version on
 * a document it initialises.
 */
class ModelJobsTest {

	/**
	 * The context of the top-level fields; row fields need the context of their row instead.
	 */
	static final Context G = MapContext.GLOBAL;
	static ModelConfiguration model;
	/**
	 * Replaced before every test, so rows and values written by one test do not carry over.
	 */
	Document doc;

	@BeforeAll
	static void register() {
		ProfileRegistry.registerAll("sample");
		model = ((AbstractVersion) ProfileRegistry.find("sample")).getModel();
	}

	@AfterAll
	static void clear() {
		ProfileRegistry.clear();
	}

	@BeforeEach
	void newDocument() {
		doc = new DefaultDocument();
		model.initialize(doc);
	}

	static Object value(Document doc, Context ctx, String id) throws Exception {
		return model.getValue(doc, ctx, id);
	}

	static AlertReference set(Document doc, Context ctx, String id, Object v) throws Exception {
		// Returns the alert the update raised, such as the donationReceipt alert of the donation
		// node.
		return model.updateValue(doc, ctx, id, v, new ChangeEvent(), UpdateFlags.USER);
	}

	static EntryModel table(String id) {
		return (EntryModel) model.getNode(id);
	}

	static List<Object> column(Document doc, String table, String column) throws Exception {
		List<Object> values = new ArrayList<Object>();
		// Walks the rows in table order and reads one field from each; an empty cell adds null, so
		// the list is as long as the table.
		for (Context row : table(table).getEntryContexts(doc, G)) {
			values.add(value(doc, row, column));
		}
		return values;
	}

	@Test
	void initialisesADocumentFromTheModel() throws Exception {
		Document fresh = new DefaultDocument();
		// initialize returns the change event of everything it wrote, taxYear among it.
		ChangeEvent event = model.initialize(fresh);
		assertTrue(fresh.hasGroup(G));
		assertEquals("sample", fresh.getMajorVersion());
		assertTrue(event.getChangedKeys().contains(new ContextKey(G, "taxYear")));
		// defaults and calculated values of the global group
		assertEquals(2024L, value(fresh, G, "taxYear"));
		// Read through the node itself; the default of rooms is 3.
		assertEquals(3L, ((ModelInstance) model.getNode("rooms")).getValue(fresh, G));
		// With no income the deduction is 0.0 and the text ends after "income: ".
		assertEquals(0.0, value(fresh, G, "deduction"));
		assertEquals("income: ", value(fresh, G, "incomeText"));
		assertNull(value(fresh, G, "income"));
		// the tables with a minimum get their first rows, each with a group of its own
		Context child = table("children").getEntryContext(fresh, G, 0);
		// children and debts start with one row each, flags with none.
		assertEquals(1, table("children").size(fresh, G));
		assertEquals(1, table("debts").size(fresh, G));
		assertTrue(fresh.hasGroup(child));
		assertNull(((ModelInstance) model.getNode("childAge")).getValue(fresh, child));
		assertEquals(0, table("flags").size(fresh, G));
	}

	@Test
	void updatesAValueAsTheUserEntersIt() throws Exception {
		ChangeEvent event = new ChangeEvent();
		model.updateValue(doc, G, "income", "1234.567", event, UpdateFlags.USER);
		// converted to the node's type and rounded to cents by the float prototype
		assertEquals(1234.57, value(doc, G, "income"));
		assertTrue(event.getChangedKeys().contains(new ContextKey(G, "income")));
		// Propagation adds the deduction computed from income to the same event.
		assertTrue(event.getChangedKeys().contains(new ContextKey(G, "deduction")));
		assertEquals(Boolean.TRUE, value(doc, G, "changed"));
		// standardRounder of the node; the display message handler names its alert
		assertEquals("donationReceipt", set(doc, G, "donation", 12.32).getAlertId());
		// 12.32 is rounded to 12.3 here, a coarser step than the cents of income.
		assertEquals(12.3, value(doc, G, "donation"));
		// the rounder of model-valuerounder-mappings.properties, under its condition in the row
		Context row = table("debts").getEntryContext(doc, G, 0);
		set(doc, row, "debtAmount", 10.567);
		// Without a creditor the row's rounder condition fails and 10.567 is kept; once the
		// creditor is set, 1234.567 becomes 1235.0.
		assertEquals(10.567, value(doc, row, "debtAmount"));
		set(doc, row, "creditor", "bank");
		set(doc, row, "debtAmount", 1234.567);
		assertEquals(1235.0, value(doc, row, "debtAmount"));
		// change handler
		set(doc, G, "name", "muster");
		assertEquals("MUSTER", value(doc, G, "name"));
		// a wrong value is refused and the previous one kept; resetValue restores the default
		set(doc, G, "zip", "8000");
		// The zip pattern refuses the letter, and the node restores 8000.
		assertThrows(ConstraintsException.class, () -> set(doc, G, "zip", "80a0"));
		assertEquals("8000", value(doc, G, "zip"));
		set(doc, G, "rooms", 7);
		((ModelInstance) model.getNode("rooms")).resetValue(doc, G, new ChangeEvent(), UpdateFlags.USER);
		// resetValue puts back the default 3 over the 7 entered.
		assertEquals(3L, value(doc, G, "rooms"));
	}

	@Test
	void computedFieldsFollowWhatTheyRead() throws Exception {
		ModelNode deduction = model.getNode("deduction");
		// Disabled while income is null.
		assertEquals(Boolean.FALSE, deduction.getProperty(doc, G, "enabled"));
		set(doc, G, "income", 1000);
		// Income 1000 gives deduction 100 and the text "income: 1000.0", the integer having become
		// a double.
		assertEquals(100.0, value(doc, G, "deduction"));
		assertEquals("income: 1000.0", value(doc, G, "incomeText"));
		assertEquals(Boolean.TRUE, deduction.getProperty(doc, G, "enabled"));
		assertEquals(Boolean.TRUE, deduction.getProperty(doc, G, "calculated"));
		// a sum over the rows of a table
		set(doc, table("children").getEntryContext(doc, G, 0), "childAge", 4);
		set(doc, table("children").appendRow(doc, G, new ChangeEvent()), "childAge", 9);
		// 4 from the first row plus 9 from the appended one.
		assertEquals(13L, value(doc, G, "childAgeSum"));
		// visibility, and the focus condition asked through the node's value container
		ModelNode spouse = model.getNode("spouseName");
		assertEquals(Boolean.FALSE, spouse.getProperty(doc, G, "visible"));
		// isFocusRequired takes the value element from the document's global group, not a context.
		assertFalse(spouse.isFocusRequired(doc.getGroup(G).getElement("spouseName")));
		set(doc, G, "married", "Y");
		assertEquals(Boolean.TRUE, spouse.getProperty(doc, G, "visible"));
		assertTrue(spouse.isFocusRequired(doc.getGroup(G).getElement("spouseName")));
		// the properties getProperty lists
		ModelNode rooms = model.getNode("rooms");
		assertEquals(3L, rooms.getProperty(doc, G, "defaultValue"));
		assertEquals("Rooms", rooms.getProperty(doc, G, "label"));
		assertEquals(Boolean.FALSE, rooms.getProperty(doc, G, "hasContent"));
		assertEquals(Boolean.FALSE, rooms.getProperty(doc, G, "mandatory"));
		assertEquals(Boolean.FALSE, rooms.getProperty(doc, G, "overridable"));
		assertEquals(Boolean.FALSE, rooms.getProperty(doc, G, "overridden"));
		assertNull(rooms.getProperty(doc, G, "importedValue"));
		assertNull(rooms.getProperty(doc, G, "unknown"));
		// Two rows after the append above.
		assertEquals(2, model.getNode("children").getProperty(doc, G, "size"));
		// enumeration texts
		assertEquals("yes", model.getNode("married").getProperty(doc, G, "text"));
		set(doc, G, "civilStatus", "M");
		TextValueNode status = (TextValueNode) model.getNode("civilStatus");
		assertEquals("married", status.getValueText(doc, G, Locale.ENGLISH));
		assertEquals("m.", status.getShortValueText(doc, G, Locale.ENGLISH));
		set(doc, G, "taxPeriod", "CURRENT");
		// The text embeds the current calendar year, so the expected string is built from
		// Year.now().
		assertEquals("tax year " + java.time.Year.now().getValue(),
				((TextValueNode) model.getNode("taxPeriod")).getValueText(doc, G, Locale.ENGLISH));
	}

	@Test
	void tablesDictionariesMergesAndReferencesWork() throws Exception {
		EntryModel children = table("children");
		set(doc, children.getEntryContext(doc, G, 0), "childName", "Anna");
		set(doc, children.getEntryContext(doc, G, 0), "childAge", 20);
		Context ben = children.appendRow(doc, G, new ChangeEvent());
		set(doc, ben, "childName", "Ben");
		set(doc, ben, "childAge", 8);
		Context cleo = children.insertRow(doc, G, 0, new ChangeEvent());
		set(doc, cleo, "childName", "Cleo");
		set(doc, cleo, "childAge", 3);
		// The row inserted at 0 gives Cleo, Anna, Ben, and moving row 0 to index 2 gives Anna,
		// Ben, Cleo.
		children.moveRow(doc, G, 0, 2, new ChangeEvent());
		assertEquals(List.of("Anna", "Ben", "Cleo"), column(doc, "children", "childName"));
		// the filtered table mirrors the minors, the merge table every child
		assertEquals(List.of("Ben", "Cleo"), column(doc, "minors", "minorName"));
		assertEquals(List.of("Anna", "Ben", "Cleo"), column(doc, "persons", "personName"));
		// Deleting row 1 removes Ben, so minors keeps only Cleo.
		children.deleteRow(doc, G, 1, new ChangeEvent());
		assertEquals(List.of("Cleo"), column(doc, "minors", "minorName"));
		// clearRow keeps the row but empties its fields, so the merged table shows null in that
		// row too.
		children.clearRow(doc, G, 1, new ChangeEvent());
		assertEquals(java.util.Arrays.asList("Anna", null), column(doc, "children", "childName"));
		assertEquals(java.util.Arrays.asList("Anna", null), column(doc, "persons", "personName"));
		// clearAll leaves one empty row; deleteAll below leaves none.
		children.clearAll(doc, G, new ChangeEvent());
		assertEquals(1, children.size(doc, G));
		children.deleteAll(doc, G);
		assertEquals(0, children.size(doc, G));
		// a dictionary puts and gets by key and refuses a key used twice
		DictionaryNode flags = (DictionaryNode) model.getNode("flags");
		// putValue creates the entry under its key and sets the field in it.
		flags.putValue(doc, G, "a", "flagValue", true, new ChangeEvent(), UpdateFlags.USER);
		flags.putValue(doc, G, "b", "flagValue", false, new ChangeEvent(), UpdateFlags.USER);
		assertEquals(Boolean.TRUE, flags.getValue(doc, G, "a", "flagValue"));
		assertEquals(java.util.Set.of("a", "b"), flags.keySet(doc, G));
		Context b = flags.getEntryContext(doc, G, "b");
		// The key field flagId must be unique among entries; the refused update leaves "b".
		ConstraintsException e = assertThrows(ConstraintsException.class, () -> set(doc, b, "flagId", "a"));
		assertEquals("notunique", e.getAlertId());
		assertEquals("b", value(doc, b, "flagId"));
		// the conditional reference forwards to its true or its false reference
		set(doc, G, "income", 2000);
		set(doc, G, "married", "Y");
		// 200.0 equals the deduction for an income of 2000; with married "N" the reference gives
		// the income itself.
		assertEquals(200.0, value(doc, G, "relevantAmount"));
		set(doc, G, "married", "N");
		assertEquals(2000.0, value(doc, G, "relevantAmount"));
		set(doc, G, "relevantAmount", 3000);
		// Writing to the reference writes to the income it currently forwards to.
		assertEquals(3000.0, value(doc, G, "income"));
	}
}
