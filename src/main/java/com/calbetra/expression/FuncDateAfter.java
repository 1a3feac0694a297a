/*
 * Expression function that compares two Calendar parameters and yields true when the first is
 * strictly later than the second; missing or ill-typed values yield false rather than null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.Calendar;
import java.util.List;

/**
 * Performs checking if parameterized date is after another date.
 *
 */
public class FuncDateAfter extends AbstractFunction {

	public static final String FUNC_NAME = "dateAfter";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 2) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (value1, value2 expected)", parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		try {
			IExpression[] param = getParameters();
			// Both parameters are evaluated before comparing; an exception from either, including
			// a failed Calendar cast, is logged and gives false.
			return isAfter(param[0].evaluate(data, context), param[1].evaluate(data, context));
		} catch (Exception e) {
			getLogger().error("#eval: error for context:{}", context, e);
			return Boolean.FALSE;
		}
	}

	private Object isAfter(Object fromValue, Object toValue) {
		if (fromValue == null) {
			return Boolean.FALSE;
		}
		// Calendar.after returns false when its argument is not a Calendar, so a null second value
		// also yields false, and equal instants give false too.
		return ((Calendar) fromValue).after((Calendar) toValue);
	}
}
