/*
 * Reads notes.xml into a list of notes and makes them usable in two phases: initialize indexes the
 * notes by id, and buildDependencies takes the version's model and checks that each note's model
 * node exists. getDialogNote then relies on both. It looks the note up in the index, fits the form
 * context to the node and reads the note's text from the document through the model. Lookups
 * before initialize find nothing, and getDialogNote before buildDependencies always gives null,
 * since the model is still unset.
 */
package com.calbetra.notes.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;
import com.calbetra.notes.DialogNote;
import com.calbetra.notes.Note;
import com.calbetra.text.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of notes.xml: the notes of a version, each stored in a model node. Where a note is entered
 * comes from field-locations-manual.xml.
 */
@XmlRootElement(name = "notes")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "notesType")
public class NotesConfig implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	@XmlElements(@XmlElement(name = "note", type = NoteConfig.class))
	private List<NoteConfig> m_notes = new ArrayList<NoteConfig>();

	/**
	 * Filled only by initialize, from m_notes, and not part of the XML.
	 */
	@XmlTransient
	private Map<String, NoteConfig> m_notesIndex = new HashMap<String, NoteConfig>();

	@XmlTransient
	private ModelConfiguration m_model;

	/**
	 * With a repeated id the last note wins the index entry.
	 */
	@Override
	public void initialize() {
		// Cleared first so that a repeated initialize drops notes that are no longer in the list.
		m_notesIndex.clear();
		for (NoteConfig note : m_notes) {
			// put returns the note already stored under the id, so a non-null result means the id
			// was seen before.
			if (m_notesIndex.put(note.getId(), note) != null) {
				getLogger().error("note id '{}' is declared more than once", note.getId());
			}
		}
	}

	/**
	 * A note whose model node is missing from the model is logged; its text can then never be read.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		m_model = context.getModel();
		if (m_model == null) {
			getLogger().error("no model in version {}: the notes cannot be read", context.getVersion());
			// Without a model the node checks are skipped and m_model stays null.
			return;
		}
		for (NoteConfig note : m_notes) {
			if (m_model.getNode(note.getModelId(), true) == null) {
				getLogger().error("note '{}' refers to model node '{}', which is not in model {}", note.getId(),
						note.getModelId(), m_model.getMajorVersion());
			}
		}
	}

	/**
	 * The model nodes holding the notes, in document order.
	 */
	public Collection<String> getNoteModelIds() {
		// A new list on each call with one entry per note, so a model id declared by two notes
		// appears twice.
		List<String> ids = new ArrayList<String>(m_notes.size());
		for (NoteConfig note : m_notes) {
			ids.add(note.getModelId());
		}
		return ids;
	}

	public List<NoteConfig> getNoteConfigs() {
		// A read-only view, not a copy: it follows later changes to the list.
		return Collections.unmodifiableList(m_notes);
	}

	/**
	 * Null for an unknown id.
	 */
	public Note getNote(String noteId) {
		return m_notesIndex.get(noteId);
	}

	/**
	 * The note as the dialog at formContext edits it. The note's context is formContext reduced to
	 * the attributes its model node needs (none for a global node, the rows of the enclosing tables
	 * otherwise). Null for an unknown note or node; a document whose groups cannot be read gives a
	 * note without text.
	 *
	 * @throws ContextException
	 *             when formContext lacks an attribute the note's node needs
	 */
	public DialogNote getDialogNote(Document document, Context formContext, String noteId) throws ContextException {
		NoteConfig note = m_notesIndex.get(noteId);
		if (note == null || m_model == null) {
			getLogger().error("#getDialogNote: unknown note '{}' (or no model)", noteId);
			return null;
		}
		ModelNode node = m_model.getNode(note.getModelId());
		if (node == null) {
			return null;
		}
		// The needed keys come from the node's parent; formContext must carry every one of them
		// and may carry any number of extra keys.
		Set<String> keys = node.getParent().getContextKeys();
		if (!formContext.getAttributes().keySet().containsAll(keys)) {
			throw new ContextException(note.getModelId(), formContext);
		}
		// For example, formContext keys {a, b} and parent keys {a} give extraKeys [b], so the note
		// context keeps only a.
		List<String> extraKeys = new ArrayList<String>(formContext.getAttributes().keySet());
		extraKeys.removeAll(keys);
		Context noteContext = formContext.withoutKeys(extraKeys);
		String text = null;
		try {
			text = StringUtils.toStringOrNull(m_model.getValue(document, noteContext, note.getModelId()));
		} catch (GroupException e) {
			getLogger().error("#getDialogNote: note:{} - context:{}", noteId, noteContext, e);
		}
		// The key pairs the reduced context, not formContext, with the note's model id.
		return new DialogNote(note, new ContextKey(noteContext, note.getModelId()), text);
	}
}
