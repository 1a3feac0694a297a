package com.calbetra.event;

/**
 * The kinds of change that happen to the row contexts of a table.
 */
public enum ContextChangeType implements ChangeType {

	/** A row was inserted. */
	ADDED,

	/** A row was deleted. */
	REMOVED,

	/** A row was moved to another position. */
	MOVED,

	/** A row was activated or deactivated (see {@link com.calbetra.data.ContextState#isActive()}). */
	ACTIVATION_CHANGED
}
