/*
 * Expression function that counts the days between two Calendar values on a 360-day year of twelve
 * 30-day months. Each date is reduced to year, month and day fields, and the day is adjusted by
 * either the European or the US rule. The difference of the weighted fields is returned as a
 * Double.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.Calendar;
import java.util.List;

/**
 * Performs calculation of the days between two dates following the method 360/360 (12 months of 30 days each)
 *
 */
public class FuncDays360 extends AbstractFunction {
	/**
	 * Used when the third parameter is absent, so the European rule is the default.
	 */
	public static final Boolean DEFAULT_METHOD = Boolean.TRUE;

	public static final String FUNC_NAME = "days360";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() < 2 || parameters.size() > 3) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (startDate, endDate, (european method) expected)", parser.currentInput(),
					parser.currentPosition());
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
			Object dateStart = param[0].evaluate(data, context);
			Object dateEnd = param[1].evaluate(data, context);
			// The third parameter is evaluated before the dates are checked for null; a null
			// Boolean fails on unboxing in toStartFields, and the catch returns null.
			Object euroMethod = DEFAULT_METHOD;
			if (param.length > 2) {
				euroMethod = param[2].evaluate(data, context);
			}
			if (dateStart == null || dateEnd == null) {
				return null;
			}
			return computeDays360((Calendar) dateStart, (Calendar) dateEnd, (Boolean) euroMethod);
		} catch (Exception e) {
			getLogger().error("#eval: error evaluating for context:{}", context, e);
			return null;
		}
	}

	private Object computeDays360(Calendar start, Calendar end, Boolean european) {
		int[] startData = toStartFields(start, european);
		int[] endData = toEndFields(end, startData, european);
		// European example: a start of Jan 31 gives (y,0,30) and an end of Mar 31 gives (y,2,30),
		// so 2*30+30 - 30 = 60. Calendar months are zero-based, but the offset cancels in the
		// difference.
		return endData[0] * 360d + endData[1] * 30d + endData[2] - (startData[0] * 360d + startData[1] * 30d + startData[2]);
	}

	private static int[] toStartFields(Calendar cal, boolean european) {
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = Math.min(30, cal.get(Calendar.DAY_OF_MONTH));
		// US rule: a start on the last day of its month counts as day 30, so February 28 in a
		// non-leap year becomes 30.
		if (!european) {
			day = isLastDayOfMonth(cal) ? 30 : day;
		}
		return new int[] { year, month, day };
	}

	private static int[] toEndFields(Calendar cal, int[] startData, boolean european) {
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = Math.min(30, cal.get(Calendar.DAY_OF_MONTH));
		// US rule for an end date on the 31st: if the adjusted start day is below 30, the end
		// rolls to the 1st of the next month. For example, start Jan 15 and end Mar 31 become Apr
		// 1, giving 3*30+1 - 15 = 76. Otherwise the end counts as day 30.
		if (!european && cal.get(Calendar.DAY_OF_MONTH) == 31) {
			if (startData[2] < 30) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				// Calendar.add carries a December end into January of the next year, which is why
				// year is read again below.
				cal.add(Calendar.MONTH, 1);
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				day = 1;
			} else {
				day = 30;
			}
		}
		return new int[] { year, month, day };
	}

	private static boolean isLastDayOfMonth(Calendar cal) {
		return cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
}
