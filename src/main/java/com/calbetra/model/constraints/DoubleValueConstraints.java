package com.calbetra.model.constraints;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Constraints of decimal values, held as Doubles.
 */
public interface DoubleValueConstraints extends ValueConstraints {

	/**
	 * @return the largest value allowed at the given context, or null when there is no maximum
	 */
	Double getMaxValue(Document document, Context context);
}
