package com.calbetra.event;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Follows the changes of one or more {@link ChangeSource sources}. Dependents match the source
 * they are told of by reference to decide what to recompute.
 */
public interface Dependent {

	/**
	 * Called when a source this dependent registered with has changed.
	 *
	 * @param source
	 *            the source that changed
	 * @param document
	 *            the document in which it changed
	 * @param context
	 *            the context at which it changed
	 * @param event
	 *            collects the changes; may be null when nobody collects them
	 */
	void sourceChanged(ChangeSource source, Document document, Context context, ChangeEvent event);

	/**
	 * @return true if this dependent depends on the position of its row in a table, so that it must
	 *         also be told when rows are inserted, deleted or moved above it
	 */
	boolean isRowDependent();
}
