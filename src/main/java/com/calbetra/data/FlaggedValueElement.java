package com.calbetra.data;

/**
 * Extends the {@link ValueElement} by allowing for each individual value to
 * have sub-aspects.
 */
public interface FlaggedValueElement extends ValueElement {

	Object getScalarValue();

	boolean isFlagOne();

	boolean isFlagTwo();

	boolean isFlagThree();
	
	/**
	 * The isEffective overloads follow the same pattern as the enabled, visible, visibleInParent and
	 * focusRequired update methods on DataElement.
	 */
	boolean isFlagOne(boolean isEffective);

	boolean isFlagTwo(boolean isEffective);

	boolean isFlagThree(boolean isEffective);

	void setScalarValue(Object value);

	void setFlagOne(boolean value);

	void setFlagTwo(boolean value);

	void setFlagThree(boolean value);

}
