/*
 * Checks the exporter's XML output for documents built through the sample profile's model. The
 * profile is registered once before all tests, and the static model and version are shared by the
 * helpers below. Each test builds a fresh document with newDocument, fills it with set and
 * addChild, exports it to memory and compares the whole XML text. The first test also checks that
 * the barcode data is the same export, deflated and in another charset.
 */
package com.calbetra.exports;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.AbstractVersion;
import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.exports.pdf417.Pdf417Config;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Scantax export of the sample version: exporter "scantax" of exporters.xml, map
 * export-scantax.xml, and the 2D barcode data of pdf417.xml.
 */
class ExportJobsTest {

	/**
	 * The header is fixed: the documents set taxYear to 2025, which shows up only as a field
	 * element, never in this header.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Interface taxType=\"sample\" taxYear=\"2024\">\n";

	/**
	 * Filled once in register and read by every helper, so helpers must not run before it.
	 */
	private static AbstractVersion version;
	private static ModelConfiguration model;

	@BeforeAll
	static void register() {
		// Registration has to come before find, which looks the profile up by the same id.
		ProfileRegistry.registerAll("sample");
		version = (AbstractVersion) ProfileRegistry.find("sample");
		model = version.getModel();
	}

	@AfterAll
	static void clear() {
		// Empties the shared registry so later test classes start without this profile.
		ProfileRegistry.clear();
	}

	@Test
	void exportsADocumentToScantax() throws Exception {
		// A fresh document for each test, so values set in one test never reach the other.
		Document doc = newDocument();
		set(doc, MapContext.GLOBAL, "taxYear", 2025);
		set(doc, MapContext.GLOBAL, "name", "Müller");
		set(doc, MapContext.GLOBAL, "married", "Y");
		set(doc, MapContext.GLOBAL, "income", 1234.5);
		set(doc, MapContext.GLOBAL, "selfEmployed", Boolean.FALSE);
		set(doc, MapContext.GLOBAL, "birthDate", new GregorianCalendar(1980, 4, 17));
		// The first child fills the row that initialize already created; the second appends a row.
		addChild(doc, "Anna", 7);
		addChild(doc, "Ben", 19);

		Exporter exporter = version.getExporter("scantax");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.exportData(model, doc, out);
		String xml = out.toString(StandardCharsets.UTF_8);
		// The name is upper-cased, income gets two decimals, and Boolean.FALSE is written as N.
		// Table fields repeat their fref with rising seq. The 123.00 for fref 5 is never set here;
		// it matches income 1234.5 divided by 10 and rounded.
		assertEquals(HEAD
				+ "<FormInfo identification=\"MAIN\" sequence=\"1\" description=\"main form\">\n"
				+ "<FVY fref=\"1\" bref=\"1\" seq=\"1\">2025</FVY>\n"
				+ "<FVS fref=\"2\" bref=\"1\" seq=\"1\">MÜLLER</FVS>\n"
				+ "<FVR fref=\"3\" bref=\"1\" seq=\"1\">Y</FVR>\n"
				+ "<FVN fref=\"4\" bref=\"2\" seq=\"1\">1234.50</FVN>\n"
				+ "<FVN fref=\"5\" bref=\"2\" seq=\"1\">123.00</FVN>\n"
				+ "<FVS fref=\"6\" bref=\"3\" seq=\"1\">Anna</FVS>\n"
				+ "<FVN fref=\"7\" bref=\"3\" seq=\"1\">7</FVN>\n"
				+ "<FVS fref=\"6\" bref=\"3\" seq=\"2\">Ben</FVS>\n"
				+ "<FVN fref=\"7\" bref=\"3\" seq=\"2\">19</FVN>\n"
				+ "<FVB fref=\"8\" bref=\"1\" seq=\"1\">N</FVB>\n"
				+ "<FVD fref=\"9\" bref=\"1\" seq=\"1\">17.05.1980</FVD>\n"
				+ "</FormInfo>\n"
				// one CHILD form per child under 18 (the form's condition), the child's number as group;
				// the REMARKS form has no value and is left out
				+ "<FormInfo identification=\"CHILD\" group=\"1\" sequence=\"2\">\n"
				+ "<FVS fref=\"1\" bref=\"1\" seq=\"1\">Anna</FVS>\n"
				+ "</FormInfo>\n"
				+ "</Interface>\n", xml);

		// the barcode data: the same export as bytes in the encoding of pdf417.xml, deflated
		Pdf417Config barcode = ((Profile) version).getPdf417Config();
		// The exporter id and options come from the profile's barcode configuration, not from a
		// literal id.
		byte[] data = version.getExporter(barcode.getExporterId()).generateData(model, doc, barcode.getOptions());
		// The barcode bytes are deflated, and InflaterInputStream reverses that before the text is
		// compared.
		byte[] inflated = new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
		// Only the encoding name in the header differs, and the Ü must survive the ISO-8859-1
		// round trip.
		assertEquals(xml.replace("UTF-8", "ISO-8859-1"), new String(inflated, StandardCharsets.ISO_8859_1));
	}

	@Test
	void writesOnlyFormsAndFieldsWithValues() throws Exception {
		Document doc = newDocument();
		set(doc, MapContext.GLOBAL, "taxYear", 2025);
		set(doc, MapContext.GLOBAL, "income", 0.0);
		set(doc, MapContext.GLOBAL, "remarks", "see attachment");
		addChild(doc, "Anna", 7);
		// An empty row between the first and second child. It is skipped by the seq count but
		// still counted in the group numbers below.
		assertNotNull(((EntryModel) model.getNode("children")).appendRow(doc, MapContext.GLOBAL, new ChangeEvent()));
		addChild(doc, "Ben", 19);
		// Rows are now 1 first child, 2 empty, 3 second child, 4 third child. The CHILD forms for
		// the two minors get groups 1 and 4, while the MAIN rows are numbered seq 1 to 3.
		addChild(doc, "Cleo", 12);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Income 0.0 is skipped, so MAIN has no fref 4 or 5, and with no name or marital status
		// MAIN keeps only the year and the table rows.
		version.getExporter("scantax").exportData(model, doc, out);
		// zero amounts are skipped (skipZero), a table row without values is not counted, and the
		// forms are numbered on after the list of CHILD forms
		assertEquals(HEAD
				+ "<FormInfo identification=\"MAIN\" sequence=\"1\" description=\"main form\">\n"
				+ "<FVY fref=\"1\" bref=\"1\" seq=\"1\">2025</FVY>\n"
				+ "<FVS fref=\"6\" bref=\"3\" seq=\"1\">Anna</FVS>\n"
				+ "<FVN fref=\"7\" bref=\"3\" seq=\"1\">7</FVN>\n"
				+ "<FVS fref=\"6\" bref=\"3\" seq=\"2\">Ben</FVS>\n"
				+ "<FVN fref=\"7\" bref=\"3\" seq=\"2\">19</FVN>\n"
				+ "<FVS fref=\"6\" bref=\"3\" seq=\"3\">Cleo</FVS>\n"
				+ "<FVN fref=\"7\" bref=\"3\" seq=\"3\">12</FVN>\n"
				+ "</FormInfo>\n"
				+ "<FormInfo identification=\"CHILD\" group=\"1\" sequence=\"2\">\n"
				+ "<FVS fref=\"1\" bref=\"1\" seq=\"1\">Anna</FVS>\n"
				+ "</FormInfo>\n"
				+ "<FormInfo identification=\"CHILD\" group=\"4\" sequence=\"3\">\n"
				+ "<FVS fref=\"1\" bref=\"1\" seq=\"1\">Cleo</FVS>\n"
				+ "</FormInfo>\n"
				+ "<FormInfo identification=\"REMARKS\" sequence=\"4\">\n"
				+ "<FVS fref=\"1\" bref=\"1\" seq=\"1\">see attachment</FVS>\n"
				+ "</FormInfo>\n"
				+ "</Interface>\n", out.toString(StandardCharsets.UTF_8));
	}

	/**
	 * Reuses the first row while its childName is empty, so a new document never ends up with a
	 * blank leading row.
	 */
	private static void addChild(Document doc, String name, int age) throws Exception {
		EntryModel children = (EntryModel) model.getNode("children");
		Context row = children.getEntryContext(doc, MapContext.GLOBAL, 0);
		if (model.getValue(doc, row, "childName") != null) {
			row = children.appendRow(doc, MapContext.GLOBAL, new ChangeEvent());
		}
		set(doc, row, "childName", name);
		set(doc, row, "childAge", age);
	}

	private static void set(Document doc, Context ctx, String id, Object value) throws Exception {
		// Each change gets its own ChangeEvent and the USER flag, like an edit made by a user.
		model.updateValue(doc, ctx, id, value, new ChangeEvent(), UpdateFlags.USER);
	}

	private static Document newDocument() {
		Document doc = new DefaultDocument();
		// initialize has to run before any value is set; it also creates the first table row that
		// addChild relies on.
		model.initialize(doc);
		return doc;
	}
}
