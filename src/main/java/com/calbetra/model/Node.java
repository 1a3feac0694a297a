/*
 * Adds setParent to a model node, so that the tree can be built by moving the node under a parent.
 */
package com.calbetra.model;

/**
 * The side of a {@link ModelNode} that builds the tree: the node can be moved under a parent.
 */
public interface Node extends ModelNode {

	void setParent(NodeParent parent);
}
