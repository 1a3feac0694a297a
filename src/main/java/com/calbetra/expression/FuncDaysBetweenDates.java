/*
 * Expression function that returns the whole number of days between two Calendar parameters: the
 * difference of their epoch milliseconds is divided by the length of a day and rounded.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

import java.util.Calendar;
import java.util.List;

/**
 * Performs calculations of the number of days between two dates.
 *
 */
public class FuncDaysBetweenDates extends AbstractFunction {
	/**
	 * 24*3600*1000 = 86,400,000 fits in an int, so the int product does not overflow before it is
	 * widened to long.
	 */
	private final static long MILLIS_PER_DAY = 24 * 3600 * 1000;

	public static final String FUNC_NAME = "daysBetweenDates";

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
			Object value_1 = param[0].evaluate(data, context);
			Object value_2 = param[1].evaluate(data, context);
			return daysBetween((Calendar) value_1, (Calendar) value_2);
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}

	private Object daysBetween(Calendar before, Calendar after) {
		// If either date is missing the result is null.
		if (before == null || after == null) {
			return null;
		}
		long diffMillis = after.getTimeInMillis() - before.getTimeInMillis();

		Object res = NumberUtils.divide(Long.valueOf(diffMillis), Long.valueOf(MILLIS_PER_DAY));
		// The absolute value makes argument order irrelevant, and rounding absorbs partial days:
		// 36 hours gives 1.5 and rounds to 2, and a 23-hour day across a clock change gives about
		// 0.96 and rounds to 1. The result is a Long.
		return Math.round(Math.abs((Double) res));
	}
}
