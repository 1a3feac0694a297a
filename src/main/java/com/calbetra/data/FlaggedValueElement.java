package com.calbetra.data;

/**
 * Extends the {@link ValueElement} by allowing for each individual value to
 * have sub-aspects.
 */
public interface FlaggedValueElement extends ValueElement {

	Object getImportedValue();

	boolean isOverridden();

	boolean isMandatory();

	boolean isCalculated();
	
	/**
	 * The update methods follow the same pattern as the enabled, visible, visibleInParent and
	 * focusRequired update methods on DataElement.
	 */
	boolean updateOverridden(boolean isEffective);

	boolean updateMandatory(boolean isEffective);

	boolean updateCalculated(boolean isEffective);

	void setImportedValue(Object value);

	void setOverridden(boolean value);

	void setMandatory(boolean value);

	void setCalculated(boolean value);

}
