/*
 * Tests that ValueBaseXmlWriter and ValueBaseXmlReader carry a document through bytes and back
 * whole. This covers version data and id, typed values with their flags and imported value, list
 * containers with an inactive row, map containers, password protection and encrypted output.
 * sample builds one document that touches each of these, save writes it to a byte array, and load
 * reads it into a new DefaultDocument.
 */
package com.calbetra.data.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.core.protection.PasswordException;
import com.calbetra.data.Context;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.data.ListContainer;
import com.calbetra.data.MapContainer;
import com.calbetra.data.MapContext;
import com.calbetra.format.ToStringFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class ValueBaseXmlTest {

	private static Document sample() throws Exception {
		Document doc = new DefaultDocument();
		doc.setMajorVersion("2024");
		doc.setMinorVersion(3L);
		doc.setId("doc-1");
		doc.createGlobalGroup();
		Group global = doc.getGroups().get(MapContext.GLOBAL);
		FlaggedValueElement name = global.createElement("name", Document.ValueType.STRING);
		// The ampersand and angle brackets in this value must come back unchanged.
		name.setValue("Muster & Co <AG>");
		name.setImportedValue("imported");
		name.setOverridden(true);
		name.setMandatory(true);
		name.setCalculated(true);
		global.createElement("count", Document.ValueType.INTEGER).setValue(42L);
		global.createElement("amount", Document.ValueType.FLOAT).setValue(12.5);
		global.createElement("flag", Document.ValueType.BOOLEAN).setValue(Boolean.FALSE);
		global.createElement("day", Document.ValueType.DATE).setValue(new GregorianCalendar(2007, Calendar.DECEMBER, 1));
		// Text with markup-like characters and brackets must also survive writing and reading as
		// it is.
		global.createElement("text", Document.ValueType.TEXT).setValue("a < b & c; if (a[b[0]]>1) x();");
		ListContainer table = global.createListContainer("t");
		Context row0 = table.newItemContext(MapContext.GLOBAL);
		Context row1 = table.newItemContext(MapContext.GLOBAL);
		table.add(row0);
		table.add(row1);
		// Visibility is saved with the table and checked after reading.
		table.setVisible(true);
		// Only row 1 gets a group of its own and is then made inactive, so reading back must keep
		// both its value and its inactive state.
		doc.createGroup(row1).createElement("cell", Document.ValueType.STRING).setValue("r1");
		doc.getContextState(row1).setActive(false);
		MapContainer dict = global.createMapContainer("d", Document.ValueType.STRING, Document.ValueType.INTEGER);
		dict.putEntry("k", 5L);
		return doc;
	}

	private static byte[] save(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ValueBaseXmlWriter(out).accept(doc);
		return out.toByteArray();
	}

	private static Document load(byte[] data, char[] password) throws Exception {
		Document doc = new DefaultDocument();
		// readValueBase reports whether it read the document, so a false result fails here just as
		// an exception would.
		assertTrue(new ValueBaseXmlReader(new ByteArrayInputStream(data)).readValueBase(doc, password));
		return doc;
	}

	@Test
	void savedDocumentReadsBackWhole() throws Exception {
		Document read = load(save(sample()), null);

		assertEquals("2024", read.getMajorVersion());
		assertEquals(3L, read.getMinorVersion());
		assertEquals("doc-1", read.getId());
		Group global = read.getGroup(MapContext.GLOBAL);
		FlaggedValueElement name = (FlaggedValueElement) global.getElement("name");
		assertEquals("Muster & Co <AG>", name.getValue());
		assertEquals("imported", name.getImportedValue());
		assertTrue(name.isOverridden() && name.isMandatory() && name.isCalculated());
		assertEquals(42L, ((FlaggedValueElement) global.getElement("count")).getValue());
		assertEquals(12.5, ((FlaggedValueElement) global.getElement("amount")).getValue());
		assertEquals(Boolean.FALSE, ((FlaggedValueElement) global.getElement("flag")).getValue());
		Calendar day = (Calendar) ((FlaggedValueElement) global.getElement("day")).getValue();
		assertEquals(new GregorianCalendar(2007, Calendar.DECEMBER, 1).getTime(), day.getTime());
		assertEquals("a < b & c; if (a[b[0]]>1) x();", ((FlaggedValueElement) global.getElement("text")).getValue());

		ListContainer table = (ListContainer) global.getElement("t");
		// Two rows were created, so the counter is 2; the inactive row 1 is left out of getItems
		// but counted by countItems(false).
		assertEquals(2, table.getIdCounter());
		assertTrue(table.isVisible());
		// Row contexts carry the table id and row number, so t:1 is the second row.
		Context row1 = new MapContext("{\"t\":1}");
		assertEquals(List.of(new MapContext("{\"t\":0}")), table.getItems());
		assertEquals(2, table.countItems(false));
		assertFalse(read.getContextState(row1).isActive());
		assertEquals("r1", ((FlaggedValueElement) read.getGroup(row1).getElement("cell")).getValue());

		MapContainer dict = (MapContainer) global.getElement("d");
		// The map's declared value type is written and read back along with its entries.
		assertEquals(Document.ValueType.INTEGER, dict.getValueType());
		assertEquals(5L, dict.getEntry("k"));
	}

	@Test
	void newDocumentWithoutVersionCanBeSaved() throws Exception {
		Document doc = new DefaultDocument();
		doc.createGlobalGroup();
		Document read = load(save(doc), null);
		// A document with no major version saves and reads back with a null major version, and its
		// global group still exists.
		assertNull(read.getMajorVersion());
		assertTrue(read.hasGroup(MapContext.GLOBAL));
	}

	@Test
	void protectedDocumentNeedsItsPassword() throws Exception {
		Document doc = sample();
		// Setting a password makes the reader demand it on load.
		doc.setPassword("secret".toCharArray());
		byte[] data = save(doc);

		// Without a password the reader throws a PasswordException of type MISSING, a wrong one
		// gives WRONG, and the right one reads the document.
		PasswordException missing = assertThrows(PasswordException.class, () -> load(data, null));
		assertEquals(PasswordException.PasswordErrorType.MISSING, missing.getType());
		PasswordException wrong = assertThrows(PasswordException.class, () -> load(data, "guess".toCharArray()));
		assertEquals(PasswordException.PasswordErrorType.WRONG, wrong.getType());
		assertEquals("doc-1", load(data, "secret".toCharArray()).getId());
	}

	@Test
	void encryptedDocumentIsNoPlainXmlAndReadsBack() throws Exception {
		// The switch is a JVM-wide system property, so it is cleared in finally to keep later
		// tests on plain output even if an assertion fails.
		System.setProperty(ToStringFormatter.ENCRYPTION_PROPERTY, "true");
		try {
			byte[] data = save(sample());
			// Decoding as ISO-8859-1 maps every byte to a character, so the name would be found if
			// it had been written as plain text.
			assertFalse(new String(data, StandardCharsets.ISO_8859_1).contains("Muster"));
			// Loading takes no password, since this output is encrypted but not
			// password-protected.
			Document read = load(data, null);
			assertEquals(42L, ((FlaggedValueElement) read.getGroup(MapContext.GLOBAL).getElement("count")).getValue());
		} finally {
			System.clearProperty(ToStringFormatter.ENCRYPTION_PROPERTY);
		}
	}
}
