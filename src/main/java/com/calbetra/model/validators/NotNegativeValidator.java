/*
 * Rejects numeric values below zero and offers zero, typed to match the element's value container,
 * as the replacement. Null values and values that NumberUtils.toNumber cannot convert pass
 * unchecked.
 */
package com.calbetra.model.validators;

import com.calbetra.math.NumberUtils;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.AbstractValidatorFunction;

/**
 *
 * Check for negative values.
 *
 */
public class NotNegativeValidator extends AbstractValidatorFunction {
	
	public static final String ERROR_VALUE_IS_NEGATIVE = "IS_NEGATIVE";
	
	public NotNegativeValidator() {
		registerMessageCode(ERROR_VALUE_IS_NEGATIVE, "problem.negative");
	}

	@Override
	public void invoke(ModelInstance element, Document doc, Context context, Object newValue) throws ConstraintsException {
		try {

			if (newValue != null) {
				Number numericValue = NumberUtils.toNumber(newValue);
				if (numericValue != null) {
					double doubleValue = numericValue.doubleValue();
					// -0.0 is not below 0.0, so negative zero passes.
					if (doubleValue < 0.0) {
						ConstraintsException exception = new ConstraintsException(getErrorCode(ERROR_VALUE_IS_NEGATIVE), getMessageCode(ERROR_VALUE_IS_NEGATIVE), null);

						// supply zero as the replacement value, matching the value type
						Document.ValueType type = element.getValueContainerType();
						// Only INTEGER and FLOAT containers get an adjusted value; any other type
						// throws without one.
						if (type == Document.ValueType.INTEGER) {
							exception.setAdjustedValue(Long.valueOf(0));
						} else if (type == Document.ValueType.FLOAT) {
							exception.setAdjustedValue(Double.valueOf(0.0));
						}
						throw exception;
					}
				}
			}
		} catch (ConstraintsException e) {
			// Rethrown so that the Throwable handler below only logs other failures, such as a
			// conversion error, and accepts the value.
			throw e;
		} catch (Throwable t) {
			getLogger().error("#invoke: error", t);
		}
	}

}
