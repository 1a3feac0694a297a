package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.AlertReference;

import java.util.Set;

/**
 * A table used as a map: each row is an entry whose key is the value of the key column, and the
 * other columns hold the entry's values.
 */
public interface DictionaryNode extends EntryModel, ModelDictionary {

	/**
	 * @return the context of the entry with the key, or null
	 */
	Context getEntryContext(Document document, Context tableContext, Object keyValue)
			throws ContextException, GroupException;

	/**
	 * @return the value of the column in the entry with the key, or null when there is no such
	 *         entry
	 */
	Object getValue(Document document, Context tableContext, Object keyValue, String columnId)
			throws ContextException, GroupException;

	/**
	 * Sets the value of the column in the entry with the key, creating the entry if needed.
	 */
	AlertReference putValue(Document document, Context tableContext, Object keyValue, String columnId, Object value,
			ChangeEvent event, UpdateFlags flags) throws ContextException, GroupException, ConstraintsException;

	/**
	 * @return the context of the entry with the key, created when missing
	 */
	Context createEntry(Document document, Context tableContext, Object keyValue, ChangeEvent event, UpdateFlags flags)
			throws ContextException, GroupException, ConstraintsException;

	/**
	 * @return the context of the removed entry, or null
	 */
	Context removeEntry(Document document, Context tableContext, Object keyValue, ChangeEvent event)
			throws ContextException, GroupException;

	/**
	 * @return the keys of the entries
	 */
	Set<Object> keySet(Document document, Context tableContext) throws ContextException, GroupException;
}
