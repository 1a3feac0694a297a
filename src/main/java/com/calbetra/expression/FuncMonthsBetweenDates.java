/*
 * Counts calendar months between two Calendar values for "monthsBetweenDates(date1, date2)". It
 * adds one month when the span runs from the first day of a month to the last day of a month.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.Calendar;
import java.util.List;

public class FuncMonthsBetweenDates extends AbstractFunction {
	public static final String FUNC_NAME = "monthsBetweenDates";

	private static final int MONTHS_PER_YEAR = 12;
	
	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 2) {
			throw new ParseError("monthsBetweenDates: incorrect param count (value1, value2 expected)", parser.currentInput(),
				parser.currentPosition());
		}
	}


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public Object evaluate(Document data, Context context) {
		Object result = null;
		try {
			IExpression[] expressions = getParameters();
			Object p1 = expressions[0].evaluate(data, context);
			Object p2 = expressions[1].evaluate(data, context);
			// Non-Calendar values throw ClassCastException and are logged, giving null; null
			// values pass the cast and are handled in monthsBetween.
			result = monthsBetween((Calendar) p1, (Calendar) p2);
			return result;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return null;
	}


	private Object monthsBetween(Calendar c1, Calendar c2) {
		if (c1 == null || c2 == null)
			return null;
		// Each date becomes an absolute month count, year * 12 plus the zero-based month, so the
		// difference ignores the day of month.
		int months1 = c1.get(Calendar.YEAR) * MONTHS_PER_YEAR + c1.get(Calendar.MONTH);
		int months2 = c2.get(Calendar.YEAR) * MONTHS_PER_YEAR + c2.get(Calendar.MONTH);
		// Example: 1 Jan to 31 Mar of one year gives 2 + 1 = 3, while 15 Jan to 31 Mar gives 2.
		// The result is negative when date2 lies before date1.
		if (c1.getActualMinimum(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH) &&
			c2.get(Calendar.DAY_OF_MONTH) == c2.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return months2 - months1 + 1;
		}
		return months2 - months1;
	}
}
