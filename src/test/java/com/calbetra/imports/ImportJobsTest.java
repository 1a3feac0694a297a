/*
 * Runs the xpath import of the sample profile end to end. The profile is registered once, and its
 * model and its "xml" import map are kept in static fields. Each test parses XML into a
 * namespace-aware DOM and imports it into a freshly initialised Document. Values are then read
 * back through the model: both the value left after change handlers and the imported value the
 * node keeps beside it. The first test covers a full import, the second restricts it to category
 * ids, and the third checks what the map refuses before or while writing.
 */
package com.calbetra.imports;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.AbstractVersion;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.crypto.StreamEncryption;
import com.calbetra.data.Context;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelInstance.UpdateFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The xpath import of the sample version: importer "xml" of importers.xml, map import-map.xml.
 */
class ImportJobsTest {

	/**
	 * Namespace of the inline test files; the xml map accepts it and refuses any other declared
	 * namespace.
	 */
	private static final String NS = "urn:calbetra:sample:declaration";

	/**
	 * Set once in register and read by every test; nothing resets them between tests, so a test
	 * that altered the map or model would affect the others.
	 */
	private static AbstractVersion version;
	private static ModelConfiguration model;
	private static ImportMap importer;

	@BeforeAll
	static void register() {
		// registerAll has to run before find, which looks the profile up by the same id; clear in
		// clear() undoes it for the test classes that run later.
		ProfileRegistry.registerAll("sample");
		version = (AbstractVersion) ProfileRegistry.find("sample");
		model = version.getModel();
		importer = version.getImporter("xml");
	}

	@AfterAll
	static void clear() {
		ProfileRegistry.clear();
	}

	@Test
	void importsAFileIntoADocument() throws Exception {
		// A new document per test, initialised by the model, so an import overwrites defaults such
		// as taxYear 2024 rather than values left by another test.
		Document doc = newDocument();
		org.w3c.dom.Document dom = parse(getClass().getResourceAsStream("/imports/declaration.xml"));

		List<String> ids = new ArrayList<String>();
		// Each category becomes "id/textKey", with a "-" after the id when it is not selected by
		// default; the expected list shows finances as the only such one and keeps the map's
		// order.
		for (Category category : importer.getCategories(dom, model, doc)) {
			ids.add(category.getId() + (category.isSelectedByDefault() ? "" : "-") + "/" + category.getTextKey());
		}
		assertEquals(List.of("person/import.category.person", "address/import.category.address",
				"finances-/import.category.finances", "children/import.category.children"), ids);
		// an encrypted, password protected stream offers the categories the map declares
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// The try block closes the encrypting stream before encrypted.toByteArray() is called
		// below, so everything written has passed through it when the copy is handed to the
		// importer.
		try (OutputStream out = new StreamEncryption().encryptStream(encrypted)) {
			getClass().getResourceAsStream("/imports/declaration.xml").transferTo(out);
		}
		// The stream overload with a password must give a list equal to the one read from the
		// parsed DOM of the same file.
		assertEquals(importer.getCategories(dom, model, doc), importer.getCategories(
				new ByteArrayInputStream(encrypted.toByteArray()), "secret".toCharArray(), model, doc));

		// Without a category set every category is imported; the returned list holds one
		// ImportResult per imported target, twelve for this file.
		List<ImportResult> results = importer.importData(dom, model, doc);

		// each type through its adapter, the name by the custom importer with its params; the values
		// land as values (after the change handlers) and as imported values
		assertImported(doc, MapContext.GLOBAL, "name", "HANS MUSTER", "Hans Muster");
		assertImported(doc, MapContext.GLOBAL, "married", "N", "N");
		assertImported(doc, MapContext.GLOBAL, "selfEmployed", Boolean.TRUE, Boolean.TRUE);
		assertImported(doc, MapContext.GLOBAL, "zip", "8000", "8000");
		assertImported(doc, MapContext.GLOBAL, "remarks", "moved in March", "moved in March");
		assertImported(doc, MapContext.GLOBAL, "taxYear", 2025L, 2025L);
		assertImported(doc, MapContext.GLOBAL, "income", 52000.5, 52000.5);
		Calendar birthDate = (Calendar) model.getValue(doc, MapContext.GLOBAL, "birthDate");
		// Calendar.MONTH is zero based, so May reads 4 and the +1 gives the 5 of the expected
		// text.
		assertEquals("1980-5-17", birthDate.get(Calendar.YEAR) + "-" + (birthDate.get(Calendar.MONTH) + 1) + "-" + birthDate.get(Calendar.DAY_OF_MONTH));
		// Only the value is compared here, through getValue, and no imported value.
		assertEquals(5200.0, model.getValue(doc, MapContext.GLOBAL, "deduction"));
		// table rows: the first source row goes into the existing entry, the others are appended;
		// the post-import action removeEmptyChildren took out the row of the empty <child/>
		List<Context> rows = children().getEntryContexts(doc, MapContext.GLOBAL);
		assertEquals(2, rows.size());
		// rows.get(0) is the entry initialize created, so the first source row filled it instead
		// of being appended after an empty row.
		assertImported(doc, rows.get(0), "childName", "Anna", "Anna");
		assertImported(doc, rows.get(1), "childAge", 19L, 19L);

		assertEquals(12, results.size());
		// findFirst().get() throws when no result targets taxYear, which fails the test.
		ImportResult year = results.stream().filter(r -> r.getTargetId().equals("taxYear")).findFirst().get();
		// The old value is the 2024 default of the new document; the source is the xpath of the
		// year attribute.
		assertEquals(List.of(2024L, 2025L, "@year"), List.of(year.getOldValue(), year.getNewValue(), year.getSource()));
	}

	@Test
	void importsOnlyTheRequestedCategories() throws Exception {
		// %s is the year attribute, filled by String.format so the same file can be imported with
		// different years.
		String file = "<declaration xmlns='" + NS + "' year='%s'><person><firstName>Eva</firstName><zip>3000</zip>"
				+ "</person><income>100</income><children><child name='Tim'/></children></declaration>";

		Document doc = newDocument();
		// The remarks get a value first, so the assertions can tell whether a category import
		// touched them.
		model.updateValue(doc, MapContext.GLOBAL, "remarks", "old remarks", new ChangeEvent(), UpdateFlags.USER);
		// Only finances: taxYear and income come in as 2025 and 100.0, name and zip stay null, the
		// remarks keep their value and the child row stays empty.
		importer.importData(parse(String.format(file, "2025")), model, doc, Set.of("finances"));
		assertValues(doc, 2025L, 100.0, null, null, "old remarks");
		assertNull(model.getValue(doc, children().getEntryContext(doc, MapContext.GLOBAL, 0), "childName"));

		// a nested category on its own
		importer.importData(parse(String.format(file, "2025")), model, doc, Set.of("address"));
		// Address brings zip 3000 alone; the name of the enclosing person stays null and the
		// finances values of the first import remain.
		assertValues(doc, 2025L, 100.0, null, "3000", "old remarks");

		// the enclosing category takes the nested one along; the empty remarks revert the old ones
		doc = newDocument();
		model.updateValue(doc, MapContext.GLOBAL, "remarks", "old remarks", new ChangeEvent(), UpdateFlags.USER);
		importer.importData(parse(String.format(file, "2025")), model, doc, Set.of("person"));
		// Person brings the upper-cased first name and the nested zip and sets the remarks to
		// null; taxYear stays at its 2024 default because the year came in with finances above.
		assertValues(doc, 2024L, null, "EVA", "3000", null);

		// a table joins a category through its categoryRef; the value base is recalculated after
		// the import: the deduction left stale by an update without propagation is brought up to date
		model.updateValue(doc, MapContext.GLOBAL, "income", 1000.0, new ChangeEvent(), UpdateFlags.NONE);
		importer.importData(parse(String.format(file, "2025")), model, doc, Set.of("children"));
		assertEquals("Tim", model.getValue(doc, children().getEntryContext(doc, MapContext.GLOBAL, 0), "childName"));
		// An income of 1000 gives a deduction of 100, the same pair ModelJobsTest asserts after a
		// user update.
		assertEquals(100.0, model.getValue(doc, MapContext.GLOBAL, "deduction"));

		// the condition of income (taxYear >= 2024) is evaluated on the document being imported into
		doc = newDocument();
		// With year 2023 the imported taxYear fails the income condition on this document, so
		// income stays null although the file holds 100.
		importer.importData(parse(String.format(file, "2023")), model, doc, Set.of("finances"));
		assertValues(doc, 2023L, null, null, null, null);
	}

	@Test
	void refusesWhatTheMapCannotTake() throws Exception {
		// a file in a namespace the map does not declare is refused before the document is touched
		Document doc = newDocument();
		ImportException refused = assertThrows(ImportException.class, () -> importer.importData(
				parse(getClass().getResourceAsStream("/imports/foreign-namespace.xml")), model, doc));
		// The message names the refused namespace; the message itself is passed as the failure
		// text.
		assertTrue(refused.getMessage().contains("urn:example:other"), refused.getMessage());
		// All five values are still those newDocument set, so the refusal came before any write.
		assertValues(doc, 2024L, null, null, null, null);
		// so is a second, undeclared namespace in a file of the right one
		assertThrows(ImportException.class, () -> importer.importData(parse("<declaration xmlns='" + NS
				+ "' xmlns:x='urn:example:x' year='2025'/>"), model, doc));
		// a file without any namespace passes the check (its elements match no prefixed xpath)
		importer.importData(parse("<declaration year='2025'/>"), model, doc);
		// Unprefixed attributes are in no namespace in either kind of file, so @year still matches
		// and taxYear becomes 2025.
		assertEquals(2025L, model.getValue(doc, MapContext.GLOBAL, "taxYear"));

		// a value the adapter cannot read aborts the import (the map is not lenient)
		ImportException rejected = assertThrows(ImportException.class, () -> importer.importData(
				parse("<declaration xmlns='" + NS + "' year='2025'><income>lots</income></declaration>"), model, doc));
		// The message names the target whose value could not be read; doc still holds taxYear 2025
		// from the import above.
		assertTrue(rejected.getMessage().contains("income"), rejected.getMessage());
		// and so does a date that is no xs:dateTime
		ImportException badDate = assertThrows(ImportException.class, () -> importer.importData(parse("<declaration xmlns='"
				+ NS + "' year='2025'><person><birthDate>17.5.1980</birthDate></person></declaration>"), model, doc));
		assertTrue(badDate.getMessage().contains("birthDate"), badDate.getMessage());

		// a map that declares no namespace takes a file without one and refuses one with a namespace
		ImportMap plain = version.getImporter("plain");
		Document other = newDocument();
		// A second document, so the state of doc plays no part in what the plain map does.
		plain.importData(parse("<declaration year='2026'/>"), model, other);
		assertEquals(2026L, model.getValue(other, MapContext.GLOBAL, "taxYear"));
		assertThrows(ImportException.class, () -> plain.importData(parse("<declaration xmlns='" + NS + "' year='2025'/>"), model, other));
	}

	/**
	 * Compares both the current value and the imported value the node stores, with the id as
	 * failure message so a failing call names its field.
	 */
	private void assertImported(Document doc, Context ctx, String id, Object value, Object imported) throws Exception {
		assertEquals(value, model.getValue(doc, ctx, id), id);
		assertEquals(imported, ((ModelInstance) model.getNode(id)).getImportedValue(doc, ctx), id + " imported");
	}

	/**
	 * Reads the five values in a fixed order and compares them as one list; Arrays.asList is used
	 * because expected values may be null, which List.of rejects.
	 */
	private void assertValues(Document doc, Object taxYear, Object income, Object name, Object zip, Object remarks) throws Exception {
		List<Object> values = new ArrayList<Object>();
		for (String id : new String[] { "taxYear", "income", "name", "zip", "remarks" }) {
			values.add(model.getValue(doc, MapContext.GLOBAL, id));
		}
		assertEquals(java.util.Arrays.asList(taxYear, income, name, zip, remarks), values);
	}

	private static EntryModel children() {
		// The children table; getNode returns a ModelNode, so the cast gives access to the row
		// methods.
		return (EntryModel) model.getNode("children");
	}

	private static Document newDocument() {
		// initialize fills defaults and the first rows of tables with a minimum, as ModelJobsTest
		// checks.
		Document doc = new DefaultDocument();
		model.initialize(doc);
		return doc;
	}

	private static org.w3c.dom.Document parse(String xml) throws Exception {
		return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static org.w3c.dom.Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the map's namespace check and its prefixed xpaths;
		// without it every element would be unqualified.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}
}
