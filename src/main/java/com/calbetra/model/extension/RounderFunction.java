package com.calbetra.model.extension;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;

/**
 * Rounds the values of a number node before they are checked and stored.
 */
public interface RounderFunction {

	/**
	 * @param instance the node the value is for
	 * @param value the unrounded value, a Number or null
	 * @return the rounded value
	 * @throws ConstraintsException when the value cannot be rounded
	 */
	Object round(ModelInstance instance, Document document, Context context, Object value) throws ConstraintsException;

	/**
	 * @return a descriptor equal to the descriptors of the rounders that round the same way
	 */
	FunctionDescriptor getDescriptor();
}
