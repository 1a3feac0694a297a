/*
 * Answers true for a null value or for a number whose double value equals zero. A value that is
 * not a Number throws on the cast and, through the catch, gives null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncIsZeroOrNull extends AbstractFunction {

	public static final String FUNC_NAME = "isZeroOrNull";
	
	public FuncIsZeroOrNull() {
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
			throw new ParseError("isZeroOrNull: incorrect param count (value expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			IExpression[] parameters = getParameters();
			Object value = parameters[0].evaluate(doc, context);
			if (value == null) {
				return Boolean.TRUE;
			}
			double d = ((Number) value).doubleValue();
			// Compared as a double, so 0L, 0.0 and -0.0 all count as zero.
			return d == 0d;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
