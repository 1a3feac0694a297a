package com.calbetra.model.constraints;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Constraints of whole-number values, held as Longs.
 */
public interface LongValueConstraints extends ValueConstraints {

	/**
	 * @return the largest value allowed at the given context, or null when there is no maximum
	 */
	Long getMaxValue(Document document, Context context);
}
