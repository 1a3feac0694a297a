package com.calbetra.event;

/**
 * Something whose changes other objects can follow: model nodes, expressions, rules. Each
 * registered {@link Dependent} is told of a change through
 * {@link Dependent#sourceChanged(ChangeSource, com.calbetra.data.Document, com.calbetra.data.Context, ChangeEvent)}
 * with this source as first argument.
 */
public interface ChangeSource {

	/**
	 * Registers a dependent that is notified of the changes of this source.
	 */
	void addDependent(Dependent dependent);

	/**
	 * Unregisters a dependent; it is no longer notified.
	 */
	void removeDependent(Dependent dependent);
}
