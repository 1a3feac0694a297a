/*
 * Steps the sample profile's wizards through start, proceed, reverse, goto, cancel, suspend and
 * resume. It checks where each lands, which actions run or are handed back, and where position and
 * state flags are stored. The profile is registered once; each test makes its own document with
 * newDocument. The persistence test shows a wizard's position lives in the document: it writes the
 * document to XML, re-registers the profile and resumes in a new definition. stateId fails on an
 * unsuccessful response before reading its state id, and eval compiles expressions with the
 * version's parser to exercise the wizard functions.
 */
package com.calbetra.wizard;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.ProductResources;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.data.ListContainer;
import com.calbetra.data.MapContext;
import com.calbetra.data.xml.ValueBaseXmlReader;
import com.calbetra.data.xml.ValueBaseXmlWriter;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.ParseError;
import com.calbetra.model.DictionaryNode;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.ModelActionDescriptor;
import com.calbetra.model.adapter.response.IViewAction;
import com.calbetra.model.adapter.response.MappedViewAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The wizards of the registered sample version (wizards.xml, dialogs.xml) stepped through on documents the
 * model initialises: wizard.main (no loop, flags in DictionaryStateStore), wizard.children (a loop over the
 * rows of children) and wizard.review (flags in the model's dictionary wizardStates, tracksStatus).
 */
class WizardJobsTest {

	/**
	 * Global context; the wizards here are started and queried in it.
	 */
	private static final Context G = MapContext.GLOBAL;
	private static final Locale L = Locale.ENGLISH;

	private static ProductResources version;
	private static ModelConfiguration model;

	@BeforeAll
	static void register() {
		ProfileRegistry.registerAll("sample");
		// The cast gives access to getWizardDefinition, getExpressionContext and
		// getDialogsFactory.
		version = (ProductResources) ProfileRegistry.find("sample");
		model = version.getModel();
	}

	@AfterAll
	static void clear() {
		ProfileRegistry.clear();
	}

	/**
	 * Each call returns a new initialised document, so wizard positions never carry over between
	 * tests.
	 */
	private static Document newDocument() {
		Document doc = new DefaultDocument();
		model.initialize(doc);
		return doc;
	}

	private static WizardDefinition main() {
		return version.getWizardDefinition(WizardDefinition.MAIN);
	}

	private static WizardDefinition children() {
		return version.getWizardDefinition("wizard.children");
	}

	private static void set(Document doc, Context context, String id, Object value) throws Exception {
		model.updateValue(doc, context, id, value, new ChangeEvent(), UpdateFlags.USER);
	}

	private static Object get(Document doc, String id) throws Exception {
		return model.getValue(doc, G, id);
	}

	/**
	 * The response's own text is the failure message, so an unsuccessful transition is reported
	 * with its details.
	 */
	private static String stateId(WizardResponse response) {
		assertTrue(response.isSuccess(), String.valueOf(response));
		return response.getCurrentStateId();
	}

	private static Object eval(Document doc, String expression) {
		// Compiles against the version's parser and evaluates in the global context of the given
		// document.
		return ExpressionCompiler.compileExpressionChecked(model, version.getExpressionContext().getParser(), expression, true)
				.evaluate(doc, G);
	}

	@Test
	void stepsThroughTheMainWizard() throws Exception {
		Document doc = newDocument();
		WizardDefinition w = main();
		// start lands on personal and proceed moves on to income.
		assertEquals("personal", stateId(w.start(doc, G, new ChangeEvent(), L)));
		assertEquals("income", stateId(w.proceed(doc, G, new ChangeEvent(), L)));
		// wizardTrace stays unset until income's pre-transition action runs on leaving income.
		assertNull(get(doc, "wizardTrace"));
		// partner's transition is not active (not married), deduction is not enabled: summary; the
		// pre-transition action of income ran
		assertEquals("summary", stateId(w.proceed(doc, G, new ChangeEvent(), L)));
		assertEquals("income left", get(doc, "wizardTrace"));
		// Setting married after stepping back activates partner's transition from income.
		assertEquals("income", stateId(w.reverse(doc, G, new ChangeEvent(), L)));
		set(doc, G, "married", "Y");
		assertEquals("partner", stateId(w.proceed(doc, G, new ChangeEvent(), L)));
		// nextStateOnCancel
		assertEquals("income", stateId(w.cancel(doc, G, new ChangeEvent(), L)));
		assertEquals("income", w.getCurrentState(doc, G).getId());
		// gotoState jumps straight to summary, skipping states in between.
		assertEquals("summary", stateId(w.gotoState(doc, G, w.getState("summary"), new ChangeEvent(), L)));

		// the visitable action after summary hands its view action back and leaves no current state
		WizardResponse action = w.proceed(doc, G, new ChangeEvent(), L);
		// The response is successful but has no current state id; its model response carries the
		// printDeclaration view action with form mainForm.
		assertNull(stateId(action));
		List<IViewAction> viewActions = action.getModelResponse().getRequiredActions();
		assertEquals(1, viewActions.size());
		assertEquals("printDeclaration", ((MappedViewAction) viewActions.get(0)).getName());
		assertEquals("mainForm", ((MappedViewAction) viewActions.get(0)).getParameter("form"));
		// No current state is left until resume returns to summary.
		assertNull(w.getCurrentState(doc, G));
		assertEquals("summary", stateId(w.resume(doc, G, new ChangeEvent(), L)));

		// suspend hands the suspend actions back as descriptors, without running them
		List<IViewAction> suspend = w.suspend(doc, G, new ChangeEvent(), L).getRequiredActions();
		assertEquals("showWelcome", ((ModelActionDescriptor) suspend.get(0)).getAction().getName());
		assertEquals("summary", w.getCurrentState(doc, G).getId());

		// summary has no nextStateOnCancel: the wizard's cancel actions run
		WizardResponse cancel = w.cancel(doc, G, new ChangeEvent(), L);
		// cancel writes cancelled through the cancel actions. forceClose then writes closed, and
		// the stored current state is still summary after both.
		assertNull(stateId(cancel));
		assertEquals("cancelled", get(doc, "wizardTrace"));
		w.forceClose(doc, G, new ChangeEvent(), L);
		assertEquals("closed", get(doc, "wizardTrace"));
		assertEquals("summary", w.getCurrentState(doc, G).getId());
	}

	@Test
	void wizardActionsRunOnlyWhileTheirModelActionIsEnabled() throws Exception {
		Document doc = newDocument();
		WizardDefinition w = main();
		// forceClose's action is tied to a model action whose condition needs taxYear. With
		// taxYear null the action is skipped and wizardTrace stays null; once taxYear is set,
		// forceClose writes closed.
		w.start(doc, G, new ChangeEvent(), L);
		set(doc, G, "taxYear", null);
		w.forceClose(doc, G, new ChangeEvent(), L);
		assertNull(get(doc, "wizardTrace"));
		set(doc, G, "taxYear", 2024);
		w.forceClose(doc, G, new ChangeEvent(), L);
		assertEquals("closed", get(doc, "wizardTrace"));
	}

	@Test
	void transitionsTakeTheFirstActiveOneWhoseTargetIsEnabled() throws Exception {
		Document doc = newDocument();
		WizardDefinition w = main();
		WizardState deduction = w.getState("deduction");
		w.start(doc, G, new ChangeEvent(), L);
		// The wizard now sits at income.
		w.proceed(doc, G, new ChangeEvent(), L);
		set(doc, G, "income", 100.0);
		// selectable, not selected: still disabled, so skipped
		assertFalse(deduction.isEnabled(doc, G));
		assertEquals("summary", stateId(w.proceed(doc, G, new ChangeEvent(), L)));
		w.reverse(doc, G, new ChangeEvent(), L);
		deduction.setSelected(doc, G, true, new ChangeEvent());
		assertTrue(deduction.isSelected(doc, G));
		// After selection, deduction is the first enabled target from income; with married set,
		// proceed then reaches partner.
		assertEquals("deduction", stateId(w.proceed(doc, G, new ChangeEvent(), L)));
		set(doc, G, "married", "Y");
		assertEquals("partner", stateId(w.proceed(doc, G, new ChangeEvent(), L)));
		// from partner the shared list "tail" offers only the entries after it
		assertEquals("summary", stateId(w.proceed(doc, G, new ChangeEvent(), L)));
		assertEquals("partner", stateId(w.reverse(doc, G, new ChangeEvent(), L)));

		// goto a state no longer enabled: the state itself if still in the sequence, else the one before
		set(doc, G, "income", 0.0);
		// Income 0 disables deduction; a goto to it lands on income, the state before it in the
		// sequence.
		assertEquals("income", stateId(w.gotoState(doc, G, deduction, new ChangeEvent(), L)));
		// a state that is not selectable refuses selection
		assertThrows(UnsupportedOperationException.class, () -> w.getState("partner").setSelected(doc, G, true, null));
	}

	@Test
	void loopVisitsItsStateOncePerRow() throws Exception {
		Document doc = newDocument();
		WizardDefinition w = children();
		EntryModel table = (EntryModel) model.getNode("children");
		// With the row initialize made, the table now has three rows.
		table.appendRow(doc, G, new ChangeEvent());
		table.appendRow(doc, G, new ChangeEvent());
		List<Object> rows = new ArrayList<Object>();
		WizardResponse r = w.start(doc, G, new ChangeEvent(), L);
		// Each visit of child records the dialog context, which is the row being visited.
		while ("child".equals(r.getCurrentStateId())) {
			rows.add(w.getCurrentDialogContext(doc, G));
			assertTrue(w.hasNextState(doc, G));
			r = w.proceed(doc, G, new ChangeEvent(), L);
		}
		// One visit per row, in table order.
		assertEquals(table.getEntryContexts(doc, G), rows);
		assertEquals("childrenDone", stateId(r));
		assertFalse(w.hasNextState(doc, G));
		// a wizard with a loop keeps no state list and supports neither reverse nor goto
		assertTrue(w.getCurrentStateList(doc, G).isEmpty());
		assertFalse(w.hasPreviousState(doc, G));
		assertThrows(InvalidWizardTransitionException.class, () -> w.reverse(doc, G, null, L));
		InvalidWizardTransitionException e = assertThrows(InvalidWizardTransitionException.class,
				() -> w.gotoState(doc, G, w.getState("child"), null, L));
		// The exception names the refused transition type, and the failed calls leave the current
		// state at childrenDone.
		assertEquals(InvalidWizardTransitionException.TransitionType.GOTO, e.getTransition());
		assertEquals("childrenDone", w.getCurrentState(doc, G).getId());
	}

	@Test
	void positionIsKeptInTheDocumentAndResumedInAFreshVersion() throws Exception {
		Document doc = newDocument();
		WizardDefinition w = main();
		set(doc, G, "income", 100.0);
		w.start(doc, G, new ChangeEvent(), L);
		w.proceed(doc, G, new ChangeEvent(), L);
		w.getState("deduction").setSelected(doc, G, true, null);
		assertEquals("deduction", stateId(w.proceed(doc, G, new ChangeEvent(), L)));

		// Position is stored as elements of the global group under keys prefixed
		// wizard.mainWizard.
		Group global = doc.getGroup(G);
		assertEquals("deduction", ((FlaggedValueElement) global.getElement("wizard.mainWizardCurrentState")).getValue());
		assertEquals("income", ((FlaggedValueElement) global.getElement("wizard.mainWizardPreviousState")).getValue());
		// The saved state list is a list container: each item is a context whose group holds one
		// state id under the list's key.
		ListContainer list = (ListContainer) global.getElement("wizard.mainWizardCurrentStateList");
		List<Object> saved = new ArrayList<Object>();
		for (Context item : list.getItems()) {
			saved.add(((FlaggedValueElement) doc.getGroup(item).getElement("wizard.mainWizardCurrentStateList")).getValue());
		}
		// partner is missing because married is unset; deduction is in because it is selected and
		// income is positive.
		assertEquals(List.of("personal", "income", "deduction", "summary"), saved);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The document goes to XML. Clearing and re-registering then builds new wizard
		// definitions, and the XML is read into an empty document.
		new ValueBaseXmlWriter(out).accept(doc);
		ProfileRegistry.clear();
		register();
		Document read = new DefaultDocument();
		assertTrue(new ValueBaseXmlReader(new ByteArrayInputStream(out.toByteArray())).readValueBase(read, null));
		// A new definition instance, so resume can only take the position from the read document.
		assertNotSame(w, main());
		assertEquals("deduction", stateId(main().resume(read, G, new ChangeEvent(), L)));
		// deduction drops out of the sequence: resume steps back to the state before it in the saved list
		set(read, G, "income", 0.0);
		assertEquals("income", stateId(main().resume(read, G, new ChangeEvent(), L)));
		// After resume steps back to income, the previous state records deduction.
		assertEquals("deduction", ((FlaggedValueElement) read.getGroup(G).getElement("wizard.mainWizardPreviousState")).getValue());
	}
	@Test
	void stateFlagsAreKeptInTheDocumentStore() throws Exception {
		Document doc = newDocument();
		WizardDefinition w = main();
		WizardState personal = w.getState("personal");
		WizardState summary = w.getState("summary");
		w.start(doc, G, new ChangeEvent(), L);
		// start marks personal visited; summary has not been entered.
		assertTrue(personal.isVisited(doc, G));
		assertFalse(summary.isVisited(doc, G));
		// personal's rules are broken (name, zip missing) until its fields are set
		personal.updateComplete(doc, G, null);
		assertEquals(Boolean.FALSE, personal.isComplete(doc, G));
		set(doc, G, "name", "Muster");
		set(doc, G, "zip", "3000");
		set(doc, G, "married", "N");
		personal.updateComplete(doc, G, null);
		assertEquals(Boolean.TRUE, personal.isComplete(doc, G));
		set(doc, G, "remarks", "hello");
		// With remarks filled, summary has content and summaryVisited is set to TRUE.
		w.updateVisitFlags(model, doc, G, new ChangeEvent(), false);
		assertTrue(summary.hasContent(doc, G));
		assertEquals(Boolean.TRUE, get(doc, "summaryVisited"));
		w.getState("deduction").setSelected(doc, G, true, null);
		assertTrue(w.getState("deduction").isSelected(doc, G));
		// main keeps its flags in a document element of the global group rather than in a model
		// node.
		assertNotNull(doc.getGroup(G).getElement("wizard.main_wizardStates"));
	}

	@Test
	void stateFlagsAreKeptInTheStatesDictionary() throws Exception {
		Document doc = newDocument();
		WizardDefinition w = version.getWizardDefinition("wizard.review");
		WizardState review = w.getState("review");
		DictionaryNode states = (DictionaryNode) model.getNode("wizardStates");
		// wizard.review stores its flags in the wizardStates dictionary, keyed by state id, with
		// one field per flag.
		assertEquals("review", stateId(w.start(doc, G, new ChangeEvent(), L)));
		assertTrue(review.isVisited(doc, G));
		assertEquals(Boolean.TRUE, states.getValue(doc, G, "review", "wizardStates_stateIsVisited"));

		// tracksStatus: a change of the dialog's field fills the dictionary (enabled, complete) and
		// sets the content and visit flags
		set(doc, G, "reviewNote", "checked");
		// Editing reviewNote alone fills the enabled and complete entries and sets the content and
		// visit flags, with no explicit flag update.
		assertEquals(Boolean.TRUE, states.getValue(doc, G, "review", "wizardStates_stateIsEnabled"));
		assertEquals(Boolean.TRUE, review.isComplete(doc, G));
		assertTrue(review.hasContent(doc, G));
		assertEquals(Boolean.TRUE, states.getValue(doc, G, "review", "wizardStates_stateHasContent"));
		assertEquals(Boolean.TRUE, get(doc, "reviewVisited"));
		set(doc, G, "reviewNote", null);
		assertFalse(review.hasContent(doc, G));
		// Emptying the note clears the content flag, and reviewVisited goes back to null.
		assertNull(get(doc, "reviewVisited"));

		// the stored enabled flag follows the condition of the state's dialog
		set(doc, G, "taxYear", 2010);
		// The stored enabled flag changes with taxYear, as the dialog's condition does.
		assertEquals(Boolean.FALSE, states.getValue(doc, G, "review", "wizardStates_stateIsEnabled"));
		assertFalse(review.isEnabled(doc, G));
		set(doc, G, "taxYear", 2024);
		assertEquals(Boolean.TRUE, states.getValue(doc, G, "review", "wizardStates_stateIsEnabled"));

		// a dialog marked complete through the dialogs factory reaches the flags of its states
		version.getDialogsFactory().setDialogComplete(doc, G, "review", false, new ChangeEvent());
		assertEquals(Boolean.FALSE, review.isComplete(doc, G));
		assertEquals(Boolean.FALSE, states.getValue(doc, G, "review", "wizardStates_stateIsComplete"));
		version.getDialogsFactory().setDialogComplete(doc, G, "review", true, new ChangeEvent());
		assertEquals(Boolean.TRUE, review.isComplete(doc, G));

		// the wizard's own condition
		assertTrue(w.isEnabled(doc, G));
		set(doc, G, "taxYear", null);
		// The wizard's own condition also depends on taxYear: null makes the whole wizard
		// disabled.
		assertFalse(w.isEnabled(doc, G));
	}

	@Test
	void aDeletedRowUpdatesTheContentOfEveryStateShowingTheTable() throws Exception {
		// childNames shows childName, childrenList both fields of children: deleting the row reaches both
		Document doc = newDocument();
		WizardDefinition w = version.getWizardDefinition("wizard.childrenStatus");
		EntryModel table = (EntryModel) model.getNode("children");
		// A new row holding only Anna gives both states content.
		Context row = table.appendRow(doc, G, new ChangeEvent());
		set(doc, row, "childName", "Anna");
		assertTrue(w.getState("childNames").hasContent(doc, G));
		assertTrue(w.getState("childrenList").hasContent(doc, G));
		// Deleting the row takes the content away from both states, not only the one showing both
		// fields.
		table.deleteRow(doc, G, row, new ChangeEvent());
		assertFalse(w.getState("childrenList").hasContent(doc, G));
		assertFalse(w.getState("childNames").hasContent(doc, G), "childNames still has content");
	}

	@Test
	void queriesAnswerFromTheDocument() throws Exception {
		Document doc = newDocument();
		WizardDefinition w = main();
		// State and dialog sequences match except summary, which shows dialog sampleSummary;
		// getStatesForDialog maps that dialog back to summary.
		assertEquals(List.of("personal", "income", "deduction", "partner", "summary"), toList(w.getStateSequence()));
		assertEquals(List.of("personal", "income", "deduction", "partner", "sampleSummary"), toList(w.getDialogSequence()));
		assertEquals(List.of("child", "childrenDone"), toList(children().getStateSequence()));
		assertEquals(List.of("summary"), ids(new ArrayList<WizardState>(w.getStatesForDialog("sampleSummary"))));
		assertTrue(w.isEnabled(doc, G));
		assertTrue(w.supportsReverse() && w.supportsGoTo());
		// children has a loop, so it supports neither reverse nor goto.
		assertFalse(children().supportsReverse() || children().supportsGoTo());

		// not started: no previous state
		assertEquals(List.of("personal", "income", "summary"), ids(w.getCurrentStateList(doc, G)));
		assertFalse(w.hasPreviousState(doc, G));
		w.start(doc, G, new ChangeEvent(), L);
		assertTrue(w.hasNextState(doc, G));
		// At the first state there is still no previous state.
		assertFalse(w.hasPreviousState(doc, G));
		set(doc, G, "married", "Y");
		// married Y brings partner into the current list between income and summary.
		assertEquals(List.of("personal", "income", "partner", "summary"), ids(w.getCurrentStateList(doc, G)));
		assertTrue(w.getState("partner").isEnabled(doc, G));
		// A null ChangeEvent is accepted by gotoState here.
		w.gotoState(doc, G, w.getState("summary"), null, L);
		assertTrue(w.hasPreviousState(doc, G));
		// after summary only the visitable action follows
		assertTrue(w.hasNextState(doc, G));
		set(doc, G, "married", "N");
		// With married back to N, partner is disabled again while summary stays enabled.
		assertFalse(w.getState("partner").isEnabled(doc, G));
		assertTrue(w.getState("summary").isEnabled(doc, G));
	}

	@Test
	void wizardStateFunctionsAnswerFromTheWizard() throws Exception {
		Document doc = newDocument();
		// Before start the function gives null for wizard.main.
		assertNull(eval(doc, "wizardCurrentStateId('wizard.main')"));
		main().start(doc, G, new ChangeEvent(), L);
		assertEquals("personal", eval(doc, "wizardCurrentStateId('wizard.main')"));
		// One-argument forms find the state in the main wizard; two-argument forms name the wizard
		// first, and childrenDone shows the same dialog as summary.
		assertEquals("deduction", eval(doc, "wizardStateDialogId('deduction')"));
		assertEquals("sampleSummary", eval(doc, "wizardStateDialogId('wizard.children', 'childrenDone')"));
		assertEquals(Boolean.TRUE, eval(doc, "wizardStateEnabled('summary')"));
		assertEquals(Boolean.FALSE, eval(doc, "wizardStateEnabled('partner')"));
		set(doc, G, "married", "Y");
		assertEquals(Boolean.TRUE, eval(doc, "wizardStateEnabled('partner')"));
		// wizard.review's state gains content once reviewNote is set, as in
		// stateFlagsAreKeptInTheStatesDictionary.
		assertEquals(Boolean.FALSE, eval(doc, "wizardStateHasContent('wizard.review', 'review')"));
		set(doc, G, "reviewNote", "checked");
		assertEquals(Boolean.TRUE, eval(doc, "wizardStateHasContent('wizard.review', 'review')"));
		// Subject titles come from the sample's texts for personal and partner.
		assertEquals("Persons", eval(doc, "wizardStateSubjectTitle('personal')"));
		assertEquals("Partner", eval(doc, "wizardStateSubjectTitle('wizard.main', 'partner')"));
		// unknown states and wizards give the functions' defaults
		assertEquals(Boolean.FALSE, eval(doc, "wizardStateEnabled('nowhere')"));
		assertNull(eval(doc, "wizardStateDialogId('wizard.none', 'personal')"));
		assertNull(eval(doc, "wizardCurrentStateId('wizard.none')"));
		// wrong parameter counts are refused when parsing
		ExpressionParser parser = version.getExpressionContext().getParser();
		// The parameter count is checked in parseExpression, so a wrong count fails before any
		// evaluation.
		assertThrows(ParseError.class, () -> parser.parseExpression("wizardCurrentStateId()"));
		assertThrows(ParseError.class, () -> parser.parseExpression("wizardStateEnabled('a', 'b', 'c')"));
	}

	private static List<String> toList(Iterable<String> ids) {
		List<String> result = new ArrayList<String>();
		// Copies the iterable in iteration order, so sequences compare as lists.
		ids.forEach(result::add);
		return result;
	}

	private static List<String> ids(List<? extends WizardState> states) {
		List<String> result = new ArrayList<String>();
		for (WizardState state : states) {
			// Keeps the order of the states given.
			result.add(state.getId());
		}
		return result;
	}
}
