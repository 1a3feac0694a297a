/*
 * Checks the note and field-location features of the sample version registered in ProfileRegistry.
 * It covers which notes a document yields and in what order, the texts naming where a note or page
 * lives, location configs per purpose, and the value references a location controls. The sample
 * profile is registered once for the class and cleared afterwards. Each test starts from a freshly
 * initialized document, and row0 is the context of entry 0 of the children table, which exists
 * without any append.
 */
package com.calbetra.core;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.DefaultDocument;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.forms.fieldlocations.LocationKeys.LocationIdKey;
import com.calbetra.forms.fieldlocations.LocationKeys.LocationKey;
import com.calbetra.forms.fieldlocations.LocationPurpose;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.forms.fieldlocations.locators.PageLocator;
import com.calbetra.model.ContextException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.notes.DialogNote;
import com.calbetra.notes.NoteItem;
import com.calbetra.notes.jaxb.NoteConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** notes.xml and the field-locations*.xml files of the registered sample version. */
class NotesAndLocationsTest {

	private static final Context G = MapContext.GLOBAL;
	private static final Locale L = Locale.ENGLISH;
	private static ProductResources version;
	private static ModelConfiguration model;
	/**
	 * Replaced before each test, so values set in one test never reach another.
	 */
	private Document doc;
	private Context row0;

	@BeforeAll
	static void register() {
		// Registration is static shared state, hence the matching ProfileRegistry.clear in
		// clear().
		ProfileRegistry.registerAll("sample");
		version = (ProductResources) ProfileRegistry.find("sample");
		model = version.getModel();
	}

	@AfterAll
	static void clear() {
		ProfileRegistry.clear();
	}

	@BeforeEach
	void newDocument() throws Exception {
		doc = new DefaultDocument();
		model.initialize(doc);
		// Row 0 of children is present right after initialize, which the references with
		// children=0 below also show.
		row0 = ((EntryModel) model.getNode("children")).getEntryContext(doc, G, 0);
	}

	@Test
	void notesOfADocument() throws Exception {
		List<String> ids = new ArrayList<String>();
		for (NoteConfig note : version.getNoteConfigs()) {
			ids.add(note.getId());
		}
		// Note configs come back in notes.xml order.
		assertEquals(List.of("note.remarks", "note.asset"), ids);
		assertEquals("remarks", version.getNote("note.remarks").getModelId());
		// A fresh document has no note text, so the list is empty rather than null.
		assertTrue(version.getNotes(model, doc, L).isEmpty());

		// notes in the order of notes.xml, a table's per row; blank ones are left out
		EntryModel assets = (EntryModel) model.getNode("assets");
		Context asset0 = assets.appendRow(doc, G, new ChangeEvent());
		// Two asset rows: asset0 gets only blanks and asset1 gets real text, so exactly one asset
		// note is expected.
		Context asset1 = assets.appendRow(doc, G, new ChangeEvent());
		model.updateValue(doc, asset1, "assetNote", "Sold in May.", new ChangeEvent(), UpdateFlags.USER);
		model.updateValue(doc, asset0, "assetNote", "  ", new ChangeEvent(), UpdateFlags.USER);
		model.updateValue(doc, G, "remarks", "Ask about the car.", new ChangeEvent(), UpdateFlags.USER);
		// The location text embeds the current year, so it is built at run time instead of written
		// out.
		String where = "the remarks box of dialog \"Summary, tax year " + Calendar.getInstance().get(Calendar.YEAR) + "\"";
		List<NoteItem> notes = version.getNotes(model, doc, L);
		assertEquals(2, notes.size());
		assertEquals("Ask about the car.", notes.get(0).getText());
		// The remarks note is global, so its context is G; the asset note carries its row's
		// context and has no location text.
		assertEquals(G, notes.get(0).getContext());
		assertEquals(where, notes.get(0).getLocationText());
		assertEquals("Sold in May.", notes.get(1).getText());
		assertEquals(asset1, notes.get(1).getContext());
		assertNull(notes.get(1).getLocationText());
		// getNoteText returns the note's location text, the same string as the list item gave, and
		// null for an unknown id.
		assertEquals(where, version.getNoteText(doc, G, "note.remarks", L));
		assertNull(version.getNoteText(doc, G, "nosuch", L));

		// from a dialog of a row: the note's context keeps only what its node needs
		DialogNote note = version.getDialogNote(doc, row0, "note.remarks");
		// Asked from row0, the value key is still at G, because remarks is a global node.
		assertEquals(new ContextKey(G, "remarks"), note.getValueKey());
		assertEquals("Ask about the car.", note.getText());
		assertEquals("Sold in May.", version.getDialogNote(doc, asset1, "note.asset").getText());
		// The asset note needs a row context, so asking for it at G throws ContextException, while
		// an unknown id simply returns null.
		assertThrows(ContextException.class, () -> version.getDialogNote(doc, G, "note.asset"));
		assertNull(version.getDialogNote(doc, G, "nosuch"));
	}

	@Test
	void locationTextsAndConfigs() {
		// a null type is DIALOG; the text names the page's main dialog
		assertEquals("dialog \"Personal data\"",
				version.getLocationText(doc, G, "mainForm.p1", null, false, LocationPurpose.CONTENT, L));
		// With FORM, the same page id is named by its form label and page title instead of its
		// dialog.
		assertEquals("form \"Main form\", page \"Personal data and income\"",
				version.getLocationText(doc, G, "mainForm.p1", LocationType.FORM, false, LocationPurpose.CONTENT, L));
		// with the dialogs leading to it and the row of the context
		assertEquals("Personal data > dialog \"Child\" > Children, row 1", version.getLocationText(doc, row0,
				"mainForm.children", LocationType.DIALOG, true, true, LocationPurpose.CONTENT, L));
		// partnerForm.p1 has no DIALOG location text, so the result is null.
		assertNull(version.getLocationText(doc, G, "partnerForm.p1", LocationType.DIALOG, false, LocationPurpose.CONTENT, L));

		// The remarks location has a config only for NOTES; the same lookup for CONTENT gives
		// null.
		assertEquals("sample.location.remarks",
				version.getLocationConfig(LocationType.DIALOG, "note.remarks", null, LocationPurpose.NOTES).getTextKey());
		assertNull(version.getLocationConfig(LocationType.DIALOG, "note.remarks", null, LocationPurpose.CONTENT));

		// fields ignored for a purpose do not count, also inside a panel
		assertTrue(version.hasLocationNodes(new LocationIdKey("sampleSummary"), LocationPurpose.CONTENT));
		// All fields of sampleSummary are ignored for RULES, so it has no location nodes for that
		// purpose.
		assertFalse(version.hasLocationNodes(new LocationIdKey("sampleSummary"), LocationPurpose.RULES));
		assertFalse(version.hasLocationNodes(new LocationIdKey("nosuch"), LocationPurpose.CONTENT));
	}

	/**
	 * Turns the references into their string form, an id followed by its context in braces, and
	 * keeps null apart from an empty list so that unknown keys can be asserted.
	 */
	private List<String> refs(Context context, LocationKey key, boolean recursive, LocationPurpose purpose) {
		Collection<ContextKey> keys = version.getControlledValueReferences(model, doc, context, key, recursive, purpose);
		// Null stands for an unknown location key, as the nosuch assertion shows.
		if (keys == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (ContextKey k : keys) {
			result.add(k.toString());
		}
		return result;
	}

	@Test
	void controlledValuesOverTablesPanelsAndLinkedDialogs() throws Exception {
		// Non-recursive: only the dialog's own fields at G, without the linked children dialog.
		assertEquals(List.of("name{}", "married{}", "zip{}"),
				refs(G, new LocationIdKey("personal"), false, LocationPurpose.CONTENT));
		// the linked dialog, once per row of its table
		Context row1 = ((EntryModel) model.getNode("children")).appendRow(doc, G, new ChangeEvent());
		List<String> rows = List.of("childName{children=0}", "childAge{children=0}", "childName{children=1}", "childAge{children=1}");
		List<String> personal = new ArrayList<String>(List.of("name{}", "married{}", "zip{}"));
		personal.addAll(rows);
		// Recursive adds the linked dialog's fields for each row, after the dialog's own fields.
		assertEquals(personal, refs(G, new LocationIdKey("personal"), true, LocationPurpose.CONTENT));
		// a table: its fields in each row; a page of a page sequence: its fields in the page's row
		assertEquals(rows, refs(G, new LocationIdKey("childrenList"), false, LocationPurpose.CONTENT));
		// Seen from row1, the page yields only that row's fields.
		assertEquals(List.of("childName{children=1}", "childAge{children=1}"),
				refs(row1, new PageLocator("mainForm", "children"), false, LocationPurpose.CONTENT));
		assertEquals(List.of("remarks{}"), refs(G, new LocationIdKey("partner"), false, LocationPurpose.CONTENT));
		assertEquals(List.of("income{}"), refs(G, new LocationIdKey("income"), false, LocationPurpose.CONTENT));
		// RULES adds deduction to income, so a field can count for one purpose and not for
		// another.
		assertEquals(List.of("income{}", "deduction{}"), refs(G, new LocationIdKey("income"), false, LocationPurpose.RULES));
		assertNull(refs(G, new LocationIdKey("nosuch"), false, LocationPurpose.CONTENT));
	}
}
