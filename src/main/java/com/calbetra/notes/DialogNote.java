/*
 * Holds a note together with the context key of its value and the text read there; nothing in it
 * changes after construction.
 */
package com.calbetra.notes;

import com.calbetra.data.ContextKey;
import com.calbetra.format.ToStringFormatter;

/**
 * A note as a dialog edits it: where its text is stored and the text stored there.
 */
public class DialogNote {

	private final Note m_note;
	private final ContextKey m_valueKey;
	private final String m_text;

	public DialogNote(Note note, ContextKey valueKey, String text) {
		m_note = note;
		m_valueKey = valueKey;
		m_text = text;
	}

	/**
	 * The note's model node in the context that addresses its text.
	 */
	public ContextKey getValueKey() {
		return m_valueKey;
	}

	/**
	 * Null while the note is empty.
	 */
	public String getText() {
		return m_text;
	}

	@Override
	public String toString() {
		// Prints the note's id rather than the whole note, and leaves the text out.
		return ToStringFormatter.format(this, "note", m_note.getId(), "valueKey", m_valueKey);
	}
}
