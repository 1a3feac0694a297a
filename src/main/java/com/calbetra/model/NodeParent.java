/*
 * Declares the parent of model nodes. It reports the context keys its children need and narrows
 * getParent to NodeParent, so walking up the tree keeps that type.
 */
package com.calbetra.model;

import java.util.Set;

/**
 * The parent of model nodes as the nodes use it: the model (the global level) or a table, whose
 * children are the columns of its rows.
 */
public interface NodeParent extends ModelParentNode {

	/**
	 * Narrows the return type of ModelParentNode.getParent; it returns null at the top of the
	 * tree.
	 */
	@Override
	NodeParent getParent();

	/**
	 * @return the names of the context attributes that address one data group of the children:
	 *         empty for the model, the parent's keys plus the table id for a table. A child accepts
	 *         exactly the contexts with these attributes.
	 */
	Set<String> getContextKeys();
}
