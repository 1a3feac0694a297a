/*
 * Supplies the current moment for "today()" as a new GregorianCalendar in the default time zone
 * and locale.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.GregorianCalendar;
import java.util.List;

public class FuncToday extends AbstractFunction {
	public static final String FUNC_NAME = "today";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 0) {
			throw new ParseError("today: no parameter expected", parser.currentInput(),
				parser.currentPosition());
		}
	}


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public Object evaluate(Document data, Context context) {
		// Creates a fresh instance on each evaluation, carrying the current time of day rather
		// than midnight.
		return new GregorianCalendar();
	}
}
