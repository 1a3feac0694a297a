/*
 * Binds one note element of notes.xml: JAXB writes the id and modelId attributes straight into the
 * fields, and the Note getters hand them on; NotesConfig indexes notes by the id and reads each
 * note's text from the model node named by modelId.
 */
package com.calbetra.notes.jaxb;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.notes.Note;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One note of notes.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "noteType")
public class NoteConfig implements Note {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlAttribute(name = "modelId", required = true)
	private String m_modelId;

	@Override
	public String getId() {
		return m_id;
	}

	@Override
	public String getModelId() {
		return m_modelId;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "modelId", m_modelId);
	}
}
