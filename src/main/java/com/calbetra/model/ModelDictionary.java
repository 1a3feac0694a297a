/*
 * Declares a lookup of table rows by key. The table names its key column and the message code for
 * duplicate keys, and getEntryContext maps a key value to the context of the matching row.
 */
package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;

/**
 * A table whose rows are looked up by the value of a key column, as its key validator sees it.
 * {@link DictionaryNode} is the full node.
 */
public interface ModelDictionary {

	/**
	 * Returns the id of the dictionary table.
	 */
	String getId();

	/**
	 * @return the id of the key column
	 */
	String getKeyId();

	/**
	 * @return the message code reported when a key is used twice
	 */
	String getUniquenessMessageCode();

	/**
	 * @param generateIfMissing
	 *            false to leave the table as it is; true lets a disabled table that empties on
	 *            disable report no rows
	 * @return the context of the first row whose key equals keyValue, or null
	 */
	Context getEntryContext(Document document, Context tableContext, Object keyValue, boolean generateIfMissing)
			throws ContextException, GroupException;
}
