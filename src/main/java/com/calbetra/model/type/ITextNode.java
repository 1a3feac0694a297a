package com.calbetra.model.type;

import com.calbetra.model.constraints.ValueConstraints;

/**
 * A node holding text values (STRING or TEXT), limited in length.
 */
public interface ITextNode extends ValueConstraints {

	/**
	 * @return the least number of characters of a value, or null when there is no minimum
	 */
	Integer getMinLength();

	/**
	 * @return the greatest number of characters of a value, or null when there is no maximum
	 */
	Integer getMaxLength();
}
