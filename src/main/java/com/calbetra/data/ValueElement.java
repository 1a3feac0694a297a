package com.calbetra.data;

/**
 * A data element holding a single value.
 */
public interface ValueElement extends DataElement {

	Object getValue();

	void setValue(Object value);

	/**
	 * Compares against a raw value; the equality rule is left to each implementation.
	 */
	boolean isValueEqual(Object value);

}
