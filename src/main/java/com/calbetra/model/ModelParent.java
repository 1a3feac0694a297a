package com.calbetra.model;

/**
 * What holds model nodes: the model itself or a table. See {@link NodeParent} for the full view.
 */
public interface ModelParent {

	/**
	 * @return the id of the parent; it is also the context attribute that tells the rows of a table
	 *         apart. The model itself has none (null).
	 */
	String getId();
}
