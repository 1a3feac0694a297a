/*
 * Clamps a single numeric argument at zero from below: negative values become Integer 0, and other
 * values, null included, pass through unchanged.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncTruncateNeg extends AbstractFunction {
	public final static String FUNC_NAME = "truncateNeg";
	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1)
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param expected)", parser.currentInput(), parser.currentPosition());
	}
	
	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}
	
	@Override
	public Object evaluate(Document document, Context context) {
		try {
			IExpression[] params = getParameters();
			// A result that is not a Number throws ClassCastException here, which the catch below
			// turns into null.
			Number value = (Number) params[0].evaluate(document, context);
			if (value == null)
				return null;
			// The test uses doubleValue, so -0.5 also becomes 0, and the replacement is an Integer
			// whatever the input's type was.
			if (value.doubleValue() < 0)
				return Integer.valueOf(0);
			else
				return value;
		}
		catch (Exception exc) {
			getLogger().error("#eval: error", exc);
			return null;
		}
	}
}
