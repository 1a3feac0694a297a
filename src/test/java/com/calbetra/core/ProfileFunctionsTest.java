/*
 * Tests the expression functions message, dialogTitle, enum, hasNotes, hasVouchers, hasMandatory,
 * formHasContent and formPageHasContent. Each expression is compiled against the sample version's
 * model and parser, then evaluated on a fresh document. The sample version is registered once for
 * the class and cleared afterwards. Each test gets a new document initialized from the model.
 * Values are written through the model, so its rules see them as user edits.
 */
package com.calbetra.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.data.Context;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.IExpression;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;

import java.util.Calendar;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The expression functions that answer from the version registered under the document's major version. */
class ProfileFunctionsTest {

	/**
	 * Most expressions run in the global context, while table cells are set and checked in their
	 * own row contexts.
	 */
	private static final Context G = MapContext.GLOBAL;
	/**
	 * Kept so the JVM-wide default locale can be restored after the class; otherwise the change
	 * would carry into other test classes.
	 */
	private static Locale defaultLocale;
	private static ProductResources version;
	private static ModelConfiguration model;
	private Document doc;

	@BeforeAll
	static void register() {
		defaultLocale = Locale.getDefault();
		// The expression functions take no locale argument, so this English default is what lets
		// the English texts asserted below match.
		Locale.setDefault(Locale.ENGLISH);
		ProfileRegistry.registerAll("sample");
		// find returns a Profile, and the cast relies on registerAll having built the sample
		// version as ProductResources.
		version = (ProductResources) ProfileRegistry.find("sample");
		model = version.getModel();
	}

	@AfterAll
	static void clear() {
		// Clearing the static registry keeps the sample version from staying registered for later
		// test classes.
		ProfileRegistry.clear();
		Locale.setDefault(defaultLocale);
	}

	@BeforeEach
	void newDocument() {
		doc = new DefaultDocument();
		// Every test starts from an empty, initialized document, so values set in one test never
		// reach another.
		model.initialize(doc);
	}

	private Object eval(String expression, Context context) {
		// The model resolves ids such as children or name, and the version's own parser knows its
		// functions; a null result means the expression did not compile, and assertNotNull reports
		// it with the expression text.
		IExpression compiled = ExpressionCompiler.compileExpression(model, version.getExpressionContext().getParser(), expression);
		assertNotNull(compiled, expression);
		return compiled.evaluate(doc, context);
	}

	private void set(Context context, String id, Object value) throws Exception {
		// Writing through updateValue as a user edit, not straight into the document, lets the
		// model apply its constraints and rules as it does for real input.
		model.updateValue(doc, context, id, value, new ChangeEvent(), UpdateFlags.USER);
	}

	@Test
	void textsOfTheVersion() {
		assertEquals("Hand in before the end of March 2030.", eval("message('sample.deadline.text', 2030)", G));
		assertNull(eval("message('no.such')", G));
		assertEquals("Personal data", eval("dialogTitle('personal')", G));
		// The summary title carries the current calendar year, so its expected text is built at
		// run time instead of being fixed.
		assertEquals("Summary, tax year " + Calendar.getInstance().get(Calendar.YEAR), eval("dialogTitle('sampleSummary')", G));
		assertEquals("married", eval("enum('maritalStatus', 'M')", G));
		// The third argument true selects the short enum title, m. instead of married.
		assertEquals("m.", eval("enum('maritalStatus', 'M', true)", G));
		assertNull(eval("enum('maritalStatus', 'Q')", G));
		// without a registered version for the document every function answers its default
		doc.setMajorVersion("nosuch");
		assertNull(eval("message('sample.year.label')", G));
		assertNull(eval("dialogTitle('personal')", G));
		assertEquals(Boolean.FALSE, eval("hasNotes()", G));
	}

	@Test
	void notesVouchersAndMandatoryRows() throws Exception {
		// The cast to EntryModel gives access to the table's row contexts.
		EntryModel children = (EntryModel) model.getNode("children");
		assertEquals(Boolean.FALSE, eval("hasNotes()", G));
		set(G, "remarks", "Ask about the car.");
		// Entering any remark turns hasNotes from false to true.
		assertEquals(Boolean.TRUE, eval("hasNotes()", G));

		assertEquals(Boolean.FALSE, eval("hasVouchers()", G));
		set(G, "income", 100.0);
		assertEquals(Boolean.TRUE, eval("hasVouchers()", G));

		// a row without its mandatory name or age (rules.xml)
		assertEquals(Boolean.TRUE, eval("hasMandatory(children)", G));
		// hasMandatory is already true on the new document, so the table starts with a row 0 that
		// lacks its mandatory values; setting only the name leaves the age missing.
		Context row0 = children.getEntryContext(doc, G, 0);
		set(row0, "childName", "Ben");
		assertEquals(Boolean.TRUE, eval("hasMandatory(children)", G));
		set(row0, "childAge", 4L);
		assertEquals(Boolean.FALSE, eval("hasMandatory(children)", G));
		// appendRow adds an empty row 1, and setting only its age leaves the name missing, so the
		// answer turns true again.
		Context row1 = children.appendRow(doc, G, new ChangeEvent());
		set(row1, "childAge", 2L);
		assertEquals(Boolean.TRUE, eval("hasMandatory(children)", G));
		set(row1, "childName", "Anna");
		assertEquals(Boolean.FALSE, eval("hasMandatory(children)", G));
		// the age is asked for from 2020 on only
		set(row1, "childAge", null);
		set(G, "taxYear", 2019L);
		// With row 1's age cleared and the tax year at 2019, the age no longer counts and both
		// rows have a name, so nothing mandatory is missing.
		assertEquals(Boolean.FALSE, eval("hasMandatory(children)", G));
		// hasMandatory also takes a plain field id, and for name it answers false here as well.
		assertEquals(Boolean.FALSE, eval("hasMandatory(name)", G));
	}

	@Test
	void contentOfFormsAndPages() throws Exception {
		// Before any value is entered, neither the form nor its first page has content.
		assertEquals(Boolean.FALSE, eval("formHasContent('mainForm')", G));
		assertEquals(Boolean.FALSE, eval("formPageHasContent('mainForm', 'p1')", G));
		set(G, "income", 100.0);
		assertEquals(Boolean.TRUE, eval("formHasContent('mainForm')", G));
		assertEquals(Boolean.TRUE, eval("formPageHasContent('mainForm', 'p1')", G));
		// ids after the page are left out of the check
		assertEquals(Boolean.FALSE, eval("formPageHasContent('mainForm', 'p1', 'income')", G));

		// The children page is checked in row 0's context, and setting that row's age is what
		// turns the answer true.
		Context row = ((EntryModel) model.getNode("children")).getEntryContext(doc, G, 0);
		assertEquals(Boolean.FALSE, eval("formPageHasContent('mainForm', 'children')", row));
		set(row, "childAge", 7L);
		assertEquals(Boolean.TRUE, eval("formPageHasContent('mainForm', 'children')", row));
		// The income set above does not give partnerForm content, and an unknown form id answers
		// false instead of failing.
		assertEquals(Boolean.FALSE, eval("formHasContent('partnerForm')", G));
		assertEquals(Boolean.FALSE, eval("formHasContent('nosuch')", G));
	}
}
