/*
 * Walks the version's note configurations in order and finds each note's model node. It expands
 * the node's parent chain into all of its row contexts and reads the note's value in each one.
 * Non-blank values become NoteItems, each with a location text from the version. A read failure is
 * logged and skips only the note or the context affected.
 */
package com.calbetra.notes;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContext;
import com.calbetra.model.ContextException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;
import com.calbetra.model.NodeParent;
import com.calbetra.notes.jaxb.NoteConfig;
import com.calbetra.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Gathers the notes written in a document: every note of the version, in every context of its
 * model node (each row of the tables holding it), whose text is not blank.
 */
public class NoteCollector implements AdapterBase {

	/**
	 * The items in the order of notes.xml, and per note in row order. Empty when the model's
	 * version has no notes.
	 */
	public List<NoteItem> collect(ModelConfiguration model, Document document, Locale locale) {
		List<NoteItem> items = new ArrayList<NoteItem>();
		BuildContext version = model.getVersionDescriptor();
		// A missing version descriptor and a missing note list both give the empty list.
		List<NoteConfig> notes = version == null ? null : version.getNoteConfigs();
		if (notes == null) {
			return items;
		}
		for (NoteConfig note : notes) {
			ModelNode node = model.getNode(note.getModelId());
			// A note whose model id names no node is skipped without any log entry.
			if (node == null) {
				continue;
			}
			List<Context> contexts;
			try {
				// The node's parent decides the contexts: a table gives one per row, while any
				// other parent gives only the global context.
				contexts = contextsOf(node.getParent(), document);
			} catch (GroupException e) {
				getLogger().error("#collect: note:{} - the rows holding it cannot be read", note.getId(), e);
				continue;
			}
			for (Context context : contexts) {
				try {
					// The value is turned into a string, with null staying null, and a blank text
					// produces no item.
					String text = StringUtils.toStringOrNull(model.getValue(document, context, note.getModelId()));
					if (!StringUtils.isBlank(text)) {
						String location = version.getNoteText(document, context, note.getId(), locale);
						items.add(new NoteItem(note, context, text, location));
					}
				} catch (ContextException | GroupException e) {
					getLogger().error("#collect: note:{} - context:{}", note.getId(), context, e);
				}
			}
		}
		return items;
	}

	/**
	 * The contexts of the children of parent: the global context for the model, every row of the
	 * table in every context of the table otherwise.
	 */
	protected List<Context> contextsOf(NodeParent parent, Document document) throws GroupException {
		if (parent instanceof EntryModel) {
			List<Context> contexts = new ArrayList<Context>();
			// Recursion reaches the outermost table first. Example: a table of 2 rows inside a
			// table of 3 rows gives 3 × 2 = 6 contexts, grouped by outer row.
			for (Context tableContext : contextsOf(parent.getParent(), document)) {
				contexts.addAll(((EntryModel) parent).getEntryContexts(document, tableContext));
			}
			return contexts;
		}
		// Any parent that is not a table, null included, ends the recursion with the single global
		// context.
		return Collections.<Context>singletonList(MapContext.GLOBAL);
	}
}
