/*
 * Computes what fraction of a year lies between two dates of the same year on a 30/360 basis, for
 * "taxPeriodFraction(startDate, endDate)". Each month counts as 30 days and both dates count
 * inclusively. The result is a Double, or null when the inputs are unusable.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.Calendar;
import java.util.List;

public class FuncTaxPeriodFraction extends AbstractFunction {
	public static final String FUNC_NAME = "taxPeriodFraction";
	public static final int MONTHS_PER_YEAR = 12;
	public static final int DAYS_PER_MONTH = 30;
	/**
	 * 360, the divisor of the fraction.
	 */
	public static final int DAYS_PER_YEAR = MONTHS_PER_YEAR * DAYS_PER_MONTH;


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 2) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (startDate, endDate expected)", parser.currentInput(),
				parser.currentPosition());
		}
	}


	@Override
	public Object evaluate(Document data, Context context) {
		Double result = null;

		// Parameter evaluation is outside any try block, so exceptions raised there reach the
		// caller.
		Object startObject = getParameter(0).evaluate(data, context);
		Object endObject = getParameter(1).evaluate(data, context);

		// Non-Calendar or null inputs give null without logging.
		if (startObject instanceof Calendar && endObject instanceof Calendar) {
			Calendar startCalendar = ((Calendar) startObject);
			Calendar endCalendar = ((Calendar) endObject);
			if (!startCalendar.after(endCalendar)) {
				if (startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)) {
					long monthDelta = endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
					long dayDelta = getThirty360Day(endCalendar) - getThirty360Day(startCalendar);
					// Example: 1 Jan to 31 Dec gives (29 + 330 + 1) / 360 = 1.0, and 1 Jan to 31
					// Jan gives 30 / 360, about 0.083.
					result = (dayDelta + (monthDelta * DAYS_PER_MONTH) + 1) / (double) (DAYS_PER_YEAR);
				} else {
					getLogger().error("{}: start and end dates must be in the same year", FUNC_NAME);
				}
			} else {
				getLogger().error("{}: start and end dates must be in the same year", FUNC_NAME);
			}
		}

		return result;
	}


	private int getThirty360Day(Calendar date) {
		int day = date.get(Calendar.DAY_OF_MONTH);
		// The last day of any month maps to 30, so 28 Feb in a non-leap year and 31 Mar both count
		// as day 30.
		if (day > DAYS_PER_MONTH || day == date.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			day = DAYS_PER_MONTH;
		}
		return day;
	}
}
