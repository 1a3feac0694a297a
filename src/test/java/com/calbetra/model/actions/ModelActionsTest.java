/*
 * Runs each model action of the sample profile against a freshly initialised document and checks
 * the values, rows and responses it leaves behind. The profile is registered once, and the model
 * and action registry are taken from it. A second registry is built from more-mappings.xml and
 * prepared with the version's expression context, so it can hold deliberately incomplete actions.
 * Each test gets a new document and the children table node. The helpers set, get, run and rows
 * all go through the shared model, always with a fresh ChangeEvent and the English locale.
 */
package com.calbetra.model.actions;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.action.ActionRegistry;
import com.calbetra.action.MappingActionRegistry;
import com.calbetra.core.AbstractVersion;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.mappings.jaxb.MappingsNode;
import com.calbetra.message.render.MessageRenderContext;
import com.calbetra.message.render.MessageRenderer;
import com.calbetra.message.template.MessageTemplate;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.ActionResult.ResultCode;
import com.calbetra.model.action.IModelAction;
import com.calbetra.model.action.ModelActionCopyTableRow;
import com.calbetra.model.action.ModelActionDescriptor;
import com.calbetra.model.action.ModelActionResult;
import com.calbetra.model.adapter.response.MappedViewAction;
import com.calbetra.model.adapter.response.ShowAlertWithId;
import com.calbetra.text.ResourceLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each model action of the sample version, taken from getModelActionRegistry() and run with
 * IModelAction.execute on a document the model initialised.
 */
class ModelActionsTest {

	/**
	 * Context for every value outside the children table, and the parent context used to reach the
	 * table's rows.
	 */
	private static final Context GLOBAL = MapContext.GLOBAL;

	/**
	 * Filled once by register and shared by all tests; only the document below is rebuilt per
	 * test.
	 */
	private static AbstractVersion version;
	private static ModelConfiguration model;
	private static ActionRegistry<IModelAction> actions;
	/** more-mappings.xml, built and prepared as the version builds its own registry */
	private static MappingActionRegistry<IModelAction> more;

	/**
	 * Rebuilt before each test, so values and rows set by one test never reach another.
	 */
	private Document doc;
	/**
	 * Looked up only after initialize, so it is always the table node of the current model.
	 */
	private EntryModel children;

	@BeforeAll
	static void register() {
		// registerAll must run before find; the cast gives access to getModelActionRegistry and
		// getExpressionContext.
		ProfileRegistry.registerAll("sample");
		version = (AbstractVersion) ProfileRegistry.find("sample");
		model = version.getModel();
		actions = version.getModelActionRegistry();
		// Read from the test classpath into a MappingsNode under the sample profile, then wrapped
		// as a second registry beside the version's own.
		more = new MappingActionRegistry<IModelAction>(ResourceLoader.load(null, "/model/actions/more-mappings.xml",
				MappingsNode.class, null, "sample", "test actions", null));
		// Resolves the actions against the version's model and expression context. An action
		// missing a mandatory parameter does not come out of this step, so getAction returns null
		// for it (see aMandatoryParameterLeftOutIsReportedAtSetUp).
		more.buildDependencies(version, version.getExpressionContext());
	}

	@AfterAll
	static void clear() {
		// Empties the profile registry after the class, so the static fields point at a version
		// that is no longer registered.
		ProfileRegistry.clear();
	}

	@BeforeEach
	void newDocument() {
		doc = new DefaultDocument();
		// initialize gives the document its starting values, including the table's first row that
		// rows() reuses.
		model.initialize(doc);
		children = (EntryModel) model.getNode("children");
	}

	/**
	 * Every action runs against the shared model and the current document, with its own
	 * ChangeEvent and the English locale.
	 */
	private ModelActionResult run(IModelAction action, Context context) throws Exception {
		return action.execute(model, doc, context, new ChangeEvent(), Locale.ENGLISH);
	}

	private void set(Context context, String id, Object value) throws Exception {
		// UpdateFlags.USER writes the value the way a user edit would, so dependent expressions
		// and conditions update as well.
		model.updateValue(doc, context, id, value, new ChangeEvent(), UpdateFlags.USER);
	}

	private Object get(Context context, String id) throws Exception {
		return model.getValue(doc, context, id);
	}

	/** Rows of children with the names and ages given (null for an empty field). */
	private List<Context> rows(Object... nameAge) throws Exception {
		// Arguments come in name/age pairs. An odd count fails with an index error on nameAge[i +
		// 1].
		List<Context> rows = new ArrayList<Context>();
		// Example: rows("Anna", 5, "Bea", 7) fills existing row 0 when i is 0, appends row 1 when
		// i is 2, and returns both contexts in table order.
		for (int i = 0; i < nameAge.length; i += 2) {
			// The first pair goes into the row initialize already created; later pairs each append
			// a new row.
			Context row = i == 0 ? children.getEntryContext(doc, GLOBAL, 0) : children.appendRow(doc, GLOBAL, new ChangeEvent());
			set(row, "childName", nameAge[i]);
			set(row, "childAge", nameAge[i + 1]);
			rows.add(row);
		}
		return rows;
	}

	private List<String> names() throws Exception {
		List<String> names = new ArrayList<String>();
		// Names in table order, with null for a row whose name is empty, so assertions see row
		// count and order together.
		for (Context row : children.getEntryContexts(doc, GLOBAL)) {
			names.add((String) get(row, "childName"));
		}
		return names;
	}

	@Test
	void setValueWritesItsExpressionIntoItsNode() throws Exception {
		set(GLOBAL, "income", 1000);
		// Setting income to 1000 already gives deduction 100 through the model; the action then
		// overwrites it with its own expression's 200.
		assertEquals(100.0, ((Number) get(GLOBAL, "deduction")).doubleValue());
		assertTrue(run(actions.getAction("setDeduction"), GLOBAL).isSuccessful());
		assertEquals(200.0, ((Number) get(GLOBAL, "deduction")).doubleValue());
	}

	@Test
	void clearActionClearsTheNodesOfItsGroup() throws Exception {
		set(GLOBAL, "name", "Muster");
		set(GLOBAL, "married", "Y");
		set(GLOBAL, "zip", "3000");
		set(GLOBAL, "income", 500);
		IModelAction clearPerson = actions.getAction("clearPerson");
		// clearPerson asks for confirmation through a YES_NO message template and has no alert id;
		// clearChildren below does the reverse.
		MessageTemplate prompt = clearPerson.getContinueMessage(model, doc, GLOBAL);
		assertEquals("sample.clearPerson.confirm", prompt.getMessageCode());
		assertEquals(MessageTemplate.ButtonSet.YES_NO, prompt.getButtonSet());
		assertNull(clearPerson.getContinueAlertId(model, doc, GLOBAL));

		assertTrue(run(clearPerson, GLOBAL).isSuccessful());
		assertNull(get(GLOBAL, "name"));
		assertNull(get(GLOBAL, "married"));
		assertNull(get(GLOBAL, "zip"));
		// income lies outside the cleared group, so its 500 survives while name, married and zip
		// become null.
		assertEquals(500.0, ((Number) get(GLOBAL, "income")).doubleValue());

		// a table in the group is emptied down to its minimum rows; the prompt is an alert here
		rows("Anna", 5, "Bea", 7);
		IModelAction clearChildren = more.getAction("clearChildren");
		assertEquals("welcome", clearChildren.getContinueAlertId(model, doc, GLOBAL));
		assertNull(clearChildren.getContinueMessage(model, doc, GLOBAL));
		assertTrue(run(clearChildren, GLOBAL).isSuccessful());
		// Two rows go down to one, the table's minimum, and the row that stays has no name.
		assertEquals(1, children.size(doc, GLOBAL));
		assertNull(names().get(0));
		// a group the clear configuration does not know fails
		assertFalse(run(more.getAction("clearNoSuchGroup"), GLOBAL).isSuccessful());
	}

	@Test
	void clearTableRowClearsOnlyItsRow() throws Exception {
		List<Context> rows = rows("Anna", 5, "Bea", 7);
		// Run in row 1's context, so only Bea's fields are cleared and the table keeps both rows.
		assertTrue(run(actions.getAction("clearChild"), rows.get(1)).isSuccessful());
		assertEquals(2, children.size(doc, GLOBAL));
		assertNull(get(rows.get(1), "childName"));
		assertNull(get(rows.get(1), "childAge"));
		assertEquals("Anna", get(rows.get(0), "childName"));
	}

	@Test
	void theTablesOwnDeleteRowActionIsTheRegisteredOneAndDeletesItsRow() throws Exception {
		List<Context> rows = rows("Anna", 5, "Bea", 7, "Cleo", 9);
		IModelAction delete = children.getDeleteRowAction();
		// assertSame shows the table hands out the very instance the registry holds, not a copy
		// built from the same mapping.
		assertSame(actions.getAction("deleteChild"), delete);
		ModelActionResult result = run(delete, rows.get(1));
		assertTrue(result.isSuccessful());
		// NONE is the plain result code; the deleteAndClose case below is the one that yields
		// FORCE_CLOSE.
		assertEquals(ResultCode.NONE, result.getActionResult().getResultCode());
		assertEquals(List.of("Anna", "Cleo"), names());
		// without forceClose=false the result asks the view to close
		result = run(more.getAction("deleteAndClose"), children.getEntryContext(doc, GLOBAL, 0));
		assertEquals(ResultCode.FORCE_CLOSE, result.getActionResult().getResultCode());
		assertEquals(List.of("Cleo"), names());
	}

	@Test
	void removeEmptyRowsRemovesRowsWithEmptyMandatoryFieldsOrMatchingTheExpression() throws Exception {
		// Five rows: (Anna, 5), (empty, empty), (empty, 3), (Dan, empty), (empty, empty).
		// removeEmptyChildren drops the two rows with neither field and keeps the rest, giving
		// Anna, null, Dan.
		rows("Anna", 5, null, null, null, 3, "Dan", null, null, null);
		assertTrue(run(actions.getAction("removeEmptyChildren"), GLOBAL).isSuccessful());
		assertEquals(java.util.Arrays.asList("Anna", null, "Dan"), names());
		// rowIsEmptyExpression isZeroOrNull(childAge), in the scope of each row
		assertTrue(run(actions.getAction("removeChildrenWithoutAge"), GLOBAL).isSuccessful());
		// Dan's age is null, so the expression removes his row. The nameless row with age 3 stays,
		// as its age is non-zero.
		assertEquals(java.util.Arrays.asList("Anna", null), names());
		assertEquals(3, ((Number) get(children.getEntryContext(doc, GLOBAL, 1), "childAge")).intValue());
	}

	@Test
	void copyTableRowCopiesTheValuesOfARow() throws Exception {
		// built by its caller with the source row: it has no constructor the registry can use
		List<Context> rows = rows("Anna", 5, "Bea", null);
		// Runs in the target row 1 and copies Anna's name and age from source row 0 over Bea's
		// values.
		run(new ModelActionCopyTableRow(rows.get(0), "children"), rows.get(1));
		assertEquals("Anna", get(rows.get(1), "childName"));
		assertEquals(5, ((Number) get(rows.get(1), "childAge")).intValue());
	}

	@Test
	void showAlertReturnsTheAlertOfAlertsXml() throws Exception {
		ModelActionResult result = run(actions.getAction("showWelcome"), GLOBAL);
		assertTrue(result.isSuccessful());
		// The alert comes back as the first required action for the view to show; the action
		// itself renders nothing.
		ShowAlertWithId show = (ShowAlertWithId) result.getRequiredActions().get(0);
		assertEquals("welcome", show.getAlertId());
		// Renders the messages of the alert's configuration against the document, in the global
		// context and English locale.
		String text = MessageRenderer.render(new MessageRenderContext(
				version.getAlertConfig(show.getAlertId()).getMessages().iterator(), doc, GLOBAL, version, Locale.ENGLISH));
		assertEquals("Welcome to the sample version. Tax year 2024.", text);
	}

	@Test
	void viewActionResponseReturnsTheViewActionOfTheViewActionRegistry() throws Exception {
		ModelActionResult result = run(actions.getAction("showIncomeHelp"), GLOBAL);
		assertTrue(result.isSuccessful());
		MappedViewAction view = (MappedViewAction) result.getRequiredActions().get(0);
		// The response carries the registry's own MappedViewAction instance, with its name and
		// helpId parameter unchanged.
		assertSame(version.getViewActionRegistry().getAction("incomeHelp"), view);
		assertEquals("incomeHelp", view.getName());
		assertEquals("income", view.getParameter("helpId"));
	}

	@Test
	void updateVisitFlagsSetsTheMainWizardsFlagByTheContentOfItsState() throws Exception {
		IModelAction update = actions.getAction("updateVisitFlags");
		set(GLOBAL, "remarks", "a note");
		assertNull(get(GLOBAL, "summaryVisited"));
		// With remarks filled, the action sets summaryVisited to TRUE; once remarks is emptied it
		// becomes null, never FALSE.
		run(update, GLOBAL);
		assertEquals(Boolean.TRUE, get(GLOBAL, "summaryVisited"));
		set(GLOBAL, "remarks", null);
		run(update, GLOBAL);
		assertNull(get(GLOBAL, "summaryVisited"));
	}

	@Test
	void aMandatoryParameterLeftOutIsReportedAtSetUp() {
		// Each id either lacks a mandatory parameter or is not an action, so none of them survives
		// buildDependencies.
		for (String id : new String[] { "setWithoutExpression", "noTable", "noGroup", "noAlert", "noView", "blankModelId", "noRowTest", "notAnAction" }) {
			assertNull(more.getAction(id), id);
		}
		// clearNoSuchGroup passes set-up even though it fails when run (see
		// clearActionClearsTheNodesOfItsGroup).
		assertNotNull(more.getAction("clearNoSuchGroup"));
	}

	@Test
	void anActionWhoseConditionIsFalseIsNotEnabled() throws Exception {
		IModelAction setDeduction = actions.getAction("setDeduction");
		// the action's own condition (income > 0) and the descriptor's (married == 'Y')
		ModelActionDescriptor plain = new ModelActionDescriptor(setDeduction, null, model, doc, GLOBAL);
		ModelActionDescriptor married = new ModelActionDescriptor(setDeduction, ExpressionCompiler.compileExpression(model,
				version.getExpressionContext().getParser(), "married == 'Y'"), model, doc, GLOBAL);
		// With income unset, plain is disabled. After income 100 only married also needs married
		// 'Y', and income 0 disables it again, since both conditions must hold.
		assertFalse(plain.isEnabled());
		set(GLOBAL, "income", 100);
		assertTrue(plain.isEnabled());
		assertFalse(married.isEnabled());
		set(GLOBAL, "married", "Y");
		assertTrue(married.isEnabled());
		set(GLOBAL, "income", 0);
		assertFalse(married.isEnabled());
	}
}
