package com.calbetra.model;

/**
 * Indexes the nodes of a model by id as they are placed in the tree, so that they can be looked
 * up by {@link ModelConfiguration#getNode(String)}.
 */
public interface NodeRegistry {

	/**
	 * Registers the node under its id.
	 */
	void registerNode(ModelNode node);
}
