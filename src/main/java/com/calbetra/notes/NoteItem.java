/*
 * Holds one note as the note list shows it: the note, the context it belongs to, its text and its
 * location text, all fixed at construction and handed back unchanged by the getters.
 */
package com.calbetra.notes;

import com.calbetra.data.Context;
import com.calbetra.format.ToStringFormatter;

/**
 * A written note of a document, as listed to the user: the note, the context it was written in,
 * its text and the text telling where it is found.
 */
public class NoteItem {

	private final Note m_note;
	private final Context m_context;
	private final String m_text;
	private final String m_locationText;

	public NoteItem(Note note, Context context, String text, String locationText) {
		m_note = note;
		m_context = context;
		m_text = text;
		m_locationText = locationText;
	}

	public Context getContext() {
		return m_context;
	}

	public String getText() {
		return m_text;
	}

	/**
	 * Null when the note has no location in field-locations-manual.xml.
	 */
	public String getLocationText() {
		return m_locationText;
	}

	@Override
	public String toString() {
		// Reads the note's id, so an item built with a null note fails here.
		return ToStringFormatter.format(this, "note", m_note.getId(), "context", m_context);
	}
}
