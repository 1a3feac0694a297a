package com.calbetra.event;

import com.calbetra.data.Context;

import java.util.Collection;

/**
 * A typed change recorded in a {@link ChangeEvent} under the key of the element that changed: its
 * kind and the contexts it concerns.
 */
public interface Change {

	/**
	 * @return the kind of this change
	 */
	ChangeType getType();

	/**
	 * @return the contexts concerned by this change, for example the row contexts of a table
	 */
	Collection<Context> getContexts();
}
