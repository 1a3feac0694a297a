package com.calbetra.model;

/**
 * A {@link ModelParent} that is itself placed in the model tree, so that the chain of parents can
 * be walked up to the model.
 */
public interface ModelParentNode extends ModelParent {

	/**
	 * @return the parent of this parent, or null at the top of the tree
	 */
	ModelParentNode getParent();
}
