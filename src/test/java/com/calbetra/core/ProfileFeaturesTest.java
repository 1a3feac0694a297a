/*
 * Exercises the profile-level API of the sample version through ProductResources. It covers
 * document type and storage name, forms and vouchers, dialogs and configurable dialogs, adapters
 * and other configurations, and wizards, rules and form documents. Both sample and sampleold are
 * registered once for the class so that the read-only check can compare them, and a freshly
 * initialized document is made before each test. set writes a value as a user update, and list
 * copies any Iterable into a List for equality checks.
 */
package com.calbetra.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.actions.ActionContext;
import com.calbetra.data.Context;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.MapContext;
import com.calbetra.dialogs.DialogProperty;
import com.calbetra.dialogsconfigurable.ConfigurableDialog;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.adapter.IModelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The profile features of the registered sample version (ProductResources). */
class ProfileFeaturesTest {

	private static final Context G = MapContext.GLOBAL;
	private static final Locale L = Locale.ENGLISH;
	private static ProductResources version;
	private static ModelConfiguration model;
	private Document doc;

	/** The adapter of src/test/resources/configsample/adapters.xml: the engine ships none. */
	public static class ChildAdapter implements IModelAdapter {
		/**
		 * Filled by the engine through the three setters; the test reads these fields to check
		 * what createAdapter passed in.
		 */
		Map<String, String> parameters;
		ModelConfiguration model;
		Document document;

		@Override
		public void applyParameters(Map<String, String> parameters) {
			this.parameters = parameters;
		}

		@Override
		public void setModel(ModelConfiguration model) {
			this.model = model;
		}

		@Override
		public void setContext(Document document) {
			this.document = document;
		}
	}

	@BeforeAll
	static void register() {
		// sampleold is registered as well for the read-only check in documentTypeAndStorageName.
		ProfileRegistry.registerAll("sample", "sampleold");
		version = (ProductResources) ProfileRegistry.find("sample");
		model = version.getModel();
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

	private void set(Context context, String id, Object value) throws Exception {
		// A new ChangeEvent on each call, so none of the events produced here are inspected.
		model.updateValue(doc, context, id, value, new ChangeEvent(), UpdateFlags.USER);
	}

	private static List<String> list(Iterable<String> items) {
		List<String> result = new ArrayList<String>();
		// Insertion order is kept, so the assertions also check the order of the iterable.
		items.forEach(result::add);
		return result;
	}

	@Test
	void documentTypeAndStorageName() throws Exception {
		assertEquals(".smp", version.getDocumentExtension());
		assertEquals(List.of(".sample"), version.getAliases());
		assertEquals("Sample declaration", version.getDocumentTypeTitle(L));
		// true for a file of another type, for one of its own type only when the version is read-only
		assertTrue(version.isReadOnly("tax.sample"));
		// TAX.SMP counts as the version's own type, so the extension is matched regardless of
		// case; a bare extension counts as its own type too.
		assertFalse(version.isReadOnly("TAX.SMP"));
		assertFalse(version.isReadOnly(".smp"));
		// For sampleold its own file type gives true, which by the rule above means that version
		// is read-only.
		assertTrue(ProfileRegistry.find("sampleold").isReadOnly("tax.smo"));

		// No name has been set yet, so there is no storage name.
		assertNull(version.getStorageItemName(doc));
		set(G, "name", "Muster/Meier: AG?");
		// The storage name upper-cases the name and replaces '/', ':' and '?' with '_', keeping
		// the space.
		assertEquals("MUSTER_MEIER_ AG_", version.getStorageItemName(doc));
	}

	@Test
	void formsPagesAndVouchers() throws Exception {
		assertEquals("Main form", version.getFormLabel("mainForm", L));
		assertEquals("Main", version.getFormShortTitle("mainForm", L));
		assertEquals("The declaration itself", version.getFormHint("mainForm", L));
		assertEquals("Partner", version.getFormHint("partnerForm", L));
		assertEquals("Personal data and income", version.getFormPageTitle("mainForm", "p1", L));
		assertEquals("Fill in the personal data first.", version.getFormPageShortTitle("mainForm", "p1", L));
		// a page sequence is titled with the row's 1-based number
		EntryModel children = (EntryModel) model.getNode("children");
		Context row1 = children.appendRow(doc, G, new ChangeEvent());
		// row1 is the second row, so its 1-based number is 2; a plain page ignores the context and
		// returns its fixed title.
		assertEquals("Child 2", version.getDynamicFormPageTitle("mainForm", "children", model, doc, row1, L));
		assertEquals("Personal data and income", version.getDynamicFormPageTitle("mainForm", "p1", model, doc, G, L));

		set(G, "married", "N");
		// Answering not married disables both the partner form and its page.
		assertFalse(version.isFormEnabled("partnerForm", doc, G));
		assertFalse(version.isFormPageEnabled("partnerForm", "p1", doc, G));
		// No child has been named yet, so the main form has no content; naming the child in row1
		// gives it content.
		assertFalse(version.formHasContent("mainForm", model, doc));
		set(row1, "childName", "Ben");
		assertTrue(version.formHasContent("mainForm", model, doc));
		set(G, "married", "Y");
		assertTrue(version.isFormEnabled("partnerForm", doc, G));
		assertTrue(version.isFormPageEnabled("partnerForm", "p1", doc, G));

		// one voucher per named child, the salary statement with an income
		assertEquals(List.of("Birth certificate of Ben"), version.getVoucherTitles(doc, L));
		set(G, "income", 5000.0);
		// Setting an income adds the salary statement, listed before the child vouchers.
		assertEquals(List.of("Salary statement", "Birth certificate of Ben"), version.getVoucherTitles(doc, L));
	}

	@Test
	void dialogsMenusAndConfigurableDialogs() throws Exception {
		assertNotNull(version.getDialogConfig().getDialogNode("partner"));
		set(G, "married", "N");
		// The partner dialog follows the married value like the partner form; an unknown dialog id
		// is disabled rather than an error.
		assertFalse(version.isDialogEnabled("partner", doc, G));
		set(G, "married", "Y");
		assertTrue(version.isDialogEnabled("partner", doc, G));
		assertFalse(version.isDialogEnabled("nosuch", doc, G));
		assertEquals("recalculate", version.getOnLoadActionId("sampleSummary"));
		// The pre-save action depends on the wizard in the action context; with no wizard id there
		// is none.
		assertEquals("recalculate", version.getPreSaveActionId("income", new ActionContext("wizard.main")));
		assertNull(version.getPreSaveActionId("income", new ActionContext(null)));

		List<String> told = new ArrayList<String>();
		// Records each property change as one string so that repeated notifications can be
		// counted.
		version.getDialogsFactory().addPropertyListener((d, c, dialogId, property, oldValue, newValue, event) ->
				told.add(dialogId + " " + property + " " + newValue));
		version.getDialogsFactory().setDialogComplete(doc, G, "personal", true, new ChangeEvent());
		version.getDialogsFactory().setDialogComplete(doc, G, "personal", true, new ChangeEvent());
		// Setting the same complete flag twice notifies only once, as the single recorded entry
		// shows.
		assertEquals(List.of("personal " + DialogProperty.IS_COMPLETE + " true"), told);

		Context row0 = ((EntryModel) model.getNode("children")).getEntryContext(doc, G, 0);
		ConfigurableDialog quick = version.getConfigurableDialog(model, doc, row0, "childQuick", Map.of("mode", "full"));
		assertEquals("child", quick.getDialogId());
		// With childName empty, the configurable dialog shows only childName, and the parameters
		// passed in are kept.
		assertEquals(List.of("childName"), quick.getFieldIds());
		assertEquals("full", quick.getParameters().get("mode"));
		set(row0, "childName", "Anna");
		// Once childName is set, childAge appears too; null parameters are accepted.
		assertEquals(List.of("childName", "childAge"),
				version.getConfigurableDialog(model, doc, row0, "childQuick", null).getFieldIds());

		// The menu leaves out partner, which the main dialog sequence includes.
		assertEquals(List.of("personal", "income", "sampleSummary"), version.getDialogsMenu().getDialogIds());
		assertEquals(List.of("personal", "income", "partner", "sampleSummary"), version.getMainDialogSequence());
		// The view config depends on the wizard: showPrintButton is off in the children wizard and
		// on in the main one.
		assertEquals("false", version.getDialogWizardViewConfig("sampleSummary", "wizard.children").getProperty("showPrintButton"));
		assertEquals("true", version.getDialogWizardViewConfig("sampleSummary", "wizard.main").getProperty("showPrintButton"));
	}

	@Test
	void adaptersAttachmentsAndOtherConfigurations() throws Exception {
		ChildAdapter adapter = (ChildAdapter) version.createAdapter("child", doc);
		// createAdapter builds the adapter declared in adapters.xml and hands it its parameters,
		// the model and the document.
		assertEquals(Map.of("table", "children"), adapter.parameters);
		assertSame(model, adapter.model);
		assertSame(doc, adapter.document);
		// A dialog without an adapter, and an unknown id, both give null.
		assertNull(version.createAdapter("personal", doc));
		assertNull(version.createAdapter("nosuch", doc));

		assertEquals("attachments/instructions.pdf", version.getPathFor("instructions"));
		assertNull(version.getPathFor("nosuch"));
		assertEquals(List.of("mainForm", "partnerForm"), version.getPrintSequences().getPrintSequence("default"));
		assertNotNull(version.getClearConfig().getGroup("person"));
		assertEquals(List.of("name", "married", "children"), version.getImportTransferConfig().getNodeIds());
		assertEquals(List.of(".xml", ".sample"), version.listImportExtensions("xml", doc, G));
	}

	@Test
	void wizardsRulesAndFormDocuments() throws Exception {
		// Only the first two ids are checked, so further wizards in the sample do not break the
		// test.
		assertEquals(List.of("wizard.main", "wizard.children"), version.getWizardIds().subList(0, 2));
		assertEquals("wizard.main", version.getWizardDefinition("wizard.main").getId());
		assertNull(version.getWizardDefinition("nosuch"));
		// the view's state tree orders the main wizard; the children wizard has no view
		assertEquals(List.of("personal", "partner", "income", "summary"), list(version.getStateSequence("wizard.main")));
		// The dialog sequence follows the same order, with the summary state shown by the
		// sampleSummary dialog.
		assertEquals(List.of("personal", "partner", "income", "sampleSummary"), list(version.getDialogSequence("wizard.main")));
		// For the children wizard, the version falls back to the wizard definition's own dialog
		// sequence.
		assertEquals(list(version.getWizardDefinition("wizard.children").getDialogSequence()), list(version.getDialogSequence("wizard.children")));
		assertNull(version.getDialogSequence("nosuch"));

		// a document saved on another day: the transient node is refreshed, the changed indicator kept
		((FlaggedValueElement) doc.getGroup(G).getElement("today")).setValue(new GregorianCalendar(2020, Calendar.JANUARY, 1));
		set(G, "changed", Boolean.FALSE);
		version.refreshTransientNodes(model, doc);
		// Only the year is compared, so the check holds on any day the test runs.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), ((Calendar) model.getValue(doc, G, "today")).get(Calendar.YEAR));
		// refreshTransientNodes leaves the changed flag as the test set it.
		assertEquals(Boolean.FALSE, model.getValue(doc, G, "changed"));

		org.w3c.dom.Document form = version.loadDocument("summary");
		assertEquals("summary", form.getDocumentElement().getAttribute("id"));
		// The fields are counted by namespace URI, which matches only in a namespace-aware DOM; an
		// unknown form id gives null.
		assertEquals(2, form.getElementsByTagNameNS("urn:calbetra:sample:form", "field").getLength());
		assertNull(version.loadDocument("nosuch"));
	}
}
