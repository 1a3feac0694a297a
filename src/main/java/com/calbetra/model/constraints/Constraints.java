package com.calbetra.model.constraints;

import com.calbetra.data.Document;

/**
 * Constraints on the values of a model node; the node's value type tells which more specific
 * constraints interface describes them (for example {@link StringConstraints} for STRING).
 */
public interface Constraints {

	/**
	 * @return the type of the values these constraints apply to
	 */
	Document.ValueType getValueType();
}
