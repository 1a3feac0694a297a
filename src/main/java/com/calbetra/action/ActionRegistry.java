package com.calbetra.action;

/**
 * Actions of one kind, by id.
 */
public interface ActionRegistry<T> {

	/**
	 * Null when no action is registered under the id.
	 */
	T getAction(String id);
}
