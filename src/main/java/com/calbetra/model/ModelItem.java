package com.calbetra.model;

/**
 * An element of a loaded model that can be named and referenced, as the target of a model
 * reference. Every {@link ModelNode} is one.
 */
public interface ModelItem {

	/**
	 * @return the id of the element, unique in its model
	 */
	String getId();

	/**
	 * @return the model the element belongs to, or null when it is not attached to one
	 */
	ModelConfiguration getModel();
}
