/*
 * Tests how the sample version's ProductResources produces texts, each with its fallback when no
 * text is defined. The texts are plain and formatted messages, dynamic messages, dialog, wizard
 * and location titles, node labels and descriptions, tooltips, enum titles and constraint error
 * texts. The sample and sampleold versions are registered once for the class. Each test gets a
 * freshly initialized document, since some texts are built from document values such as the tax
 * year.
 */
package com.calbetra.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.data.Context;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.wizard.WizardDefinition;

import java.util.Calendar;
import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The texts of the registered sample version and where each falls back to. */
class VersionTextsTest {

	private static final Context G = MapContext.GLOBAL;
	/**
	 * Every lookup passes this locale explicitly, so the JVM default locale is left alone here.
	 */
	private static final Locale L = Locale.ENGLISH;
	/**
	 * Read once when the class loads; titles and messages that show the current year are compared
	 * against it.
	 */
	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
	private static ProductResources version;
	private static ModelConfiguration model;
	private Document doc;

	@BeforeAll
	static void register() {
		// sampleold is needed for the fallbacks of a version without messages of its own.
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

	@Test
	void messagesAndTheirFallbacks() {
		assertEquals("tax year", version.getMessageText(L, "sample.year.label"));
		assertEquals("Hand in before the end of March 2030.", version.getMessageText(L, "sample.deadline.text", 2030));
		// For a key the version defines, getMessageText and getMessageFormatted agree; they differ
		// only on the fallbacks below.
		assertEquals("Hand in before the end of March 2030.", version.getMessageFormatted(L, "sample.deadline.text", 2030));
		// a key neither the version nor the engine knows: "!key!", or null when asked for
		assertEquals("!no.such!", version.getMessageText(L, "no.such"));
		// Passing true asks for null instead of the !key! marker, and the Object[] cast passes a
		// null array, not an array holding one null.
		assertNull(version.getMessageText(L, "no.such", true, (Object[]) null));
		assertNull(version.getMessageFormatted(L, "no.such"));
		// getMessageFormatted works the other way round: null by default, and the marker only when
		// false is passed.
		assertEquals("!no.such!", version.getMessageFormatted(L, "no.such", false, (Object[]) null));

		// a version without messages of its own: getMessageText falls back on the engine's, getMessageFormatted does not
		BuildContext old = ProfileRegistry.find("sampleold");
		// The engine's wizard.dialogTitle puts the title before the step numbers, so Income, 2 and
		// 4 give Income (2/4).
		assertEquals("Income (2/4)", old.getMessageText(L, "wizard.dialogTitle", "Income", 2, 4));
		assertNull(old.getMessageFormatted(L, "wizard.dialogTitle", "Income", 2, 4));

		// dynamic: a mapped key gives the mapping's text with its params evaluated, any other the key's own text
		assertEquals("Hand in before the end of March " + (YEAR + 1) + ".", version.getDynamicMessage("sample.deadline", L, doc, G));
		// An unmapped key the version knows gives its plain text; an unknown key gives the marker.
		assertEquals("tax year", version.getDynamicMessage("sample.year.label", L, doc, G));
		assertEquals("!no.such!", version.getDynamicMessage("no.such", L, doc, G));
	}

	@Test
	void dialogWizardAndLocationTitles() throws Exception {
		// a mapped title: one static param (a message) and one dynamic param (an expression)
		assertEquals("Summary, tax year " + YEAR, version.getDialogTitle("sampleSummary", L, doc, G));
		assertEquals("Personal data", version.getDialogTitle("personal", L, doc, G));
		// An unknown dialog id gives the id between ! marks, not null.
		assertEquals("!nosuch!", version.getDialogTitle("nosuch", L, doc, G));
		assertEquals("Summary", version.getDialogShortTitle("sampleSummary", L));
		// Only sampleSummary has a short title; for personal the answer is null, with no marker.
		assertNull(version.getDialogShortTitle("personal", L));
		assertEquals("Name, marital status and children", version.getDialogTooltip("personal", L, doc, G));
		assertEquals("Income", version.getDialogTooltip("income", L, doc, G));

		// The state title is looked up by wizard, state and dialog id, and for the summary state
		// it differs from the dialog's own title.
		assertEquals("Check and finish", version.getWizardStateTitle(L, "wizard.main", "summary", "sampleSummary", doc, G));
		assertEquals("Income", version.getWizardStateTitle(L, "wizard.main", "income", "income", doc, G));
		WizardDefinition wizard = version.getWizardDefinition("wizard.main");
		// Before start the wizard has no title.
		assertNull(version.getWizardTitle(L, doc, G, wizard));
		wizard.start(doc, G, new ChangeEvent(), L);
		// After start the title counts the steps of the current state list, so the expected total
		// is read from the wizard instead of being fixed.
		assertEquals("Personal data (step 1 of " + wizard.getCurrentStateList(doc, G).size() + ")",
				version.getWizardTitle(L, doc, G, wizard));

		// The same main location of mainForm.p1 gets a different title for each location type: the
		// dialog's title for DIALOG, the form and page titles for FORM.
		assertEquals("dialog \"Personal data\"", version.getLocationTitle(
				version.getFieldLocationsMap().getMainLocation("mainForm.p1", LocationType.DIALOG), L, doc, G));
		assertEquals("form \"Main form\", page \"Personal data and income\"", version.getLocationTitle(
				version.getFieldLocationsMap().getMainLocation("mainForm.p1", LocationType.FORM), L, doc, G));
	}

	@Test
	void labelsDescriptionsTooltipsAndEnumTitles() throws Exception {
		// a dynamic label through entity-label-mappings.xml
		assertEquals("Tax year 2024", version.getEntityLabel("taxYear", doc, G, L));
		// Changing taxYear through the model moves the mapped label from 2024 to 2025, so the
		// label is evaluated on every call.
		model.updateValue(doc, G, "taxYear", 2025L, new ChangeEvent(), UpdateFlags.USER);
		assertEquals("Tax year 2025", version.getNodeLabel(model.getNode("taxYear"), doc, G, L));
		// the unbroken variant first, unless asked for the plain label (as getNodeLabel does by default)
		assertEquals("Remarks on the declaration", version.getEntityLabel("remarks", doc, G, L));
		assertEquals("Remarks", version.getEntityLabel("remarks", doc, G, L, false));
		assertEquals("Remarks", version.getNodeLabel(model.getNode("remarks"), doc, G, L));
		assertEquals("Remarks on the declaration", version.getNodeLabel(model.getNode("remarks"), doc, G, L, true));
		// For a node without any label, getEntityLabel throws MissingResourceException, while
		// getNodeLabel answers the id between ! marks.
		assertThrows(MissingResourceException.class, () -> version.getEntityLabel("zip", doc, G, L));
		assertEquals("!zip!", version.getNodeLabel(model.getNode("zip"), doc, G, L));

		assertEquals("Gross income of the tax year, before deductions", version.getEntityDescription("income", doc, G, L));
		// The taxYear description is dynamic too and shows the 2025 set above.
		assertEquals("Income and assets of the year 2025", version.getNodeDescription(model.getNode("taxYear"), doc, G, L));
		assertThrows(MissingResourceException.class, () -> version.getEntityDescription("zip", doc, G, L));
		assertEquals("!zip!", version.getNodeDescription(model.getNode("zip"), doc, G, L));

		assertEquals("Remarks, free text", version.getAccessibleLabel("remarks", L));
		// Where no accessible label or disabled tooltip is defined, the answer is null, not a
		// marker.
		assertNull(version.getAccessibleLabel("income", L));
		assertEquals("Enter an income first.", version.getDisabledTooltip("deduction", L));
		assertNull(version.getDisabledTooltip("income", L));
		assertEquals("Print the declaration with all its forms", version.getTooltip(L, "sample.tooltip.print"));
		assertNull(version.getTooltip(L, "no.such"));
		assertEquals("yes", version.getEnumTitle("yesno", "Y", L));
		// An unknown enum value makes getEnumTitle throw, whereas the enum expression function
		// answers null.
		assertThrows(MissingResourceException.class, () -> version.getEnumTitle("yesno", "X", L));
	}

	@Test
	void constraintsErrorTextFromTheMessageOrTheAlert() throws Exception {
		// A negative income fails the model's constraint as a user edit, and the thrown exception
		// is kept to build its text.
		ConstraintsException tooSmall = assertThrows(ConstraintsException.class,
				() -> model.updateValue(doc, G, "income", -5.0, new ChangeEvent(), UpdateFlags.USER));
		assertEquals("The value must not be negative.", version.getConstraintsErrorText(tooSmall, doc, L));
		// reported under another id than its message code: the text is that alert's
		ConstraintsException alert = new ConstraintsException("welcome", "inttoosmall", new Object[] { 1 });
		// The alert text shows the fresh document's tax year, 2024, and it is used instead of the
		// inttoosmall message.
		assertEquals("Welcome to the sample version. Tax year 2024.", version.getConstraintsErrorText(alert, doc, L));
		// An id with neither an alert nor a message gives the marker, and a null second argument
		// is accepted.
		assertEquals("!no.such!", version.getConstraintsErrorText(new ConstraintsException("no.such", null), doc, L));
	}
}
