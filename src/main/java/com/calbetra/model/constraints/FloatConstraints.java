package com.calbetra.model.constraints;

/**
 * Constraints and display settings of FLOAT values.
 */
public interface FloatConstraints extends DoubleValueConstraints {

	/**
	 * @return true when the value is shown with grouping separators (1'000.50)
	 */
	boolean isGroupingUsed();

	/**
	 * @return the least number of fraction digits shown, or null for the default
	 */
	Integer getMinFractions();

	/**
	 * @return the greatest number of fraction digits shown, or null for the default
	 */
	Integer getMaxFractions();
}
