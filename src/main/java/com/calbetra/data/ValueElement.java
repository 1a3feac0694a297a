package com.calbetra.data;

/**
 * A data element holding a single value.
 */
public interface ValueElement extends DataElement {

	Object getValue();

	void setValue(Object value);

	/**
	 * Stores a raw value if it differs from the current one and returns whether it did.
	 */
	boolean updateValue(Object value);

}
