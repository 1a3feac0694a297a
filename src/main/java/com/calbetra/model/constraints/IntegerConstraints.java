package com.calbetra.model.constraints;

/**
 * Constraints and display settings of INTEGER values.
 */
public interface IntegerConstraints extends LongValueConstraints {

	/**
	 * @return true when the value is shown with grouping separators (1'000)
	 */
	boolean isGroupingUsed();
}
