/*
 * Extracts the year from a single date parameter, which must evaluate to a java.util.Calendar. A
 * null date gives null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.Calendar;
import java.util.List;

public class FuncYear extends AbstractFunction {
	public final static String FUNC_NAME = "year";
	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1)
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param (date) expected)", parser.currentInput(), parser.currentPosition());
	}
	
	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}
	
	@Override
	public Object evaluate(Document document, Context context) {
		try {
			IExpression[] params = getParameters();
			// Any other result type throws ClassCastException, which is caught below and logged,
			// so year of a string yields null instead of failing.
			Calendar date = (Calendar) params[0].evaluate(document, context);
			if (date == null)
				return null;
			else 
				return date.get(Calendar.YEAR);
		}
		catch (Exception exc) {
			getLogger().error("#eval: error", exc);
			return null;
		}
	}
}
