/*
 * Checks a numeric value against optional minValue and maxValue expressions. On a violation it
 * throws an error whose adjusted value clamps the input to the violated bound. invoke builds the
 * bound expressions lazily, evaluateBound turns each one into a number for the current document
 * and context, and reportViolation builds and throws the error. Bounds are inclusive, so a value
 * equal to a bound passes.
 */
package com.calbetra.model.validators;

import com.calbetra.math.NumberUtils;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.AbstractValidatorFunction;

/**
 *
 * Check for values that are too large or too small.
 * Fail if newValue < minValue or newValue > maxValue.
 *
 */
public class RangeValidator extends AbstractValidatorFunction {
	
	public static final String PARAM_MIN_VALUE = "minValue";
	public static final String PARAM_MAX_VALUE = "maxValue";
	public static final String ERROR_VALUE_IS_TOO_SMALL = "TOO_SMALL";
	public static final String ERROR_VALUE_IS_TOO_LARGE = "TOO_LARGE";
	
	private IExpression minValueExpression;
	private IExpression maxValueExpression;
	
	public RangeValidator() {
		registerMessageCode(ERROR_VALUE_IS_TOO_SMALL, "inttoosmall");
		registerMessageCode(ERROR_VALUE_IS_TOO_LARGE, "inttoolarge");
	}
	
	/**
	 * Each expression is created once from its parameter and cached. A missing parameter leaves
	 * the field null and that side unbounded.
	 */
	private void initBoundExpressions(ModelConfiguration modelConfiguration) {
		if (this.minValueExpression == null && getParameter(PARAM_MIN_VALUE) != null) {
			this.minValueExpression = createExpression(modelConfiguration, getParameter(PARAM_MIN_VALUE));
		}
		if (this.maxValueExpression == null && getParameter(PARAM_MAX_VALUE) != null) {
			this.maxValueExpression = createExpression(modelConfiguration, getParameter(PARAM_MAX_VALUE));
		}
	}

	@Override
	public void invoke(ModelInstance element, Document doc, Context context, Object newValue) throws ConstraintsException {
		try {
			if (newValue != null) {
				initBoundExpressions(element.getModel());
				Number numericValue = NumberUtils.toNumber(newValue);
				if (numericValue != null) {
					double doubleValue = numericValue.doubleValue();
					
					// The minimum is checked first. Because reportViolation always throws, a value
					// below the minimum never has its maximum evaluated.
					Number minValue = evaluateBound(this.minValueExpression, doc, context); 
					if (minValue != null && doubleValue < minValue.doubleValue()) {
						reportViolation(element, context, numericValue, minValue, ERROR_VALUE_IS_TOO_SMALL);
					}
					
					Number maxValue = evaluateBound(this.maxValueExpression, doc, context);
					if (maxValue != null && doubleValue > maxValue.doubleValue()) {
						reportViolation(element, context, numericValue, maxValue, ERROR_VALUE_IS_TOO_LARGE);
					}
					
				}
			}
		} catch (ConstraintsException e) {
			throw e;
		} catch (Throwable t) {
			// Any other failure, such as a bound expression failing to evaluate, is logged and the
			// value is accepted.
			getLogger().error("#invoke: error", t);
		}
	}

	protected Number evaluateBound(IExpression expression, Document doc,
			Context context) {
		if (expression == null) {
			return null;
		}
		// Bounds are evaluated on every call against the current document and context, so they can
		// change with the document's data.
		return NumberUtils.toNumber(expression.evaluate(doc,	context));
	}

	protected void reportViolation(ModelInstance element, Context context,
			Number newValue, Number bound, String errorCode) throws ConstraintsException {
		ConstraintsException exception = new ConstraintsException(getErrorCode(errorCode), getMessageCode(errorCode), new Object[] { context, bound });

		// supply the violated bound as the replacement value, matching the value type
		Document.ValueType type = element.getValueContainerType();
		// For an INTEGER container the bound is truncated by longValue, so a maximum of 7.9 gives
		// an adjusted value of 7. Types other than INTEGER and FLOAT get no adjusted value.
		if (type == Document.ValueType.INTEGER) {
			exception.setAdjustedValue(Long.valueOf(bound.longValue()));
		} else if (type == Document.ValueType.FLOAT) {
			exception.setAdjustedValue(Double.valueOf(bound.doubleValue()));
		}
		throw exception;
	}

}
