/*
 * Zero-argument expression function that yields the current date and time as a Calendar.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * Returns the current date and time.
 *
 */
public class FuncCurrentDateTime extends AbstractFunction {

	public static final String FUNC_NAME = "currentDateTime";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 0) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (0 params expected)", parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		// A new GregorianCalendar is built on every evaluation in the default time zone and
		// locale, so two evaluations of one expression can return different instants.
		return new GregorianCalendar();
	}

}
