/*
 * Converts its single parameter's value to a long through NumberUtils.toLong. Null stays null, and
 * a value that cannot be converted is logged and gives null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

import java.util.List;

public class FuncInt extends AbstractFunction {

	public static final String FUNC_NAME = "int";
	
	public FuncInt() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count " +
					"(1 param (the value to convert to long) expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		IExpression[] parameters = getParameters();
		// This evaluation sits outside the try, so exceptions it throws reach the caller instead
		// of being logged.
		Object value = parameters[0].evaluate(doc, context);
		if (value == null) {
			return null;
		}
		long lval = 0;
		try {
			lval = NumberUtils.toLong(value);
			// Returned boxed as a Long.
			return lval;
		} catch (Exception numfe) {
			getLogger().error("Not parsable as long: {}", value, numfe);
		}
		return null;
	}
}
