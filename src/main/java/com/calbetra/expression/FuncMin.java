/*
 * Evaluates "min(value1, value2)" by evaluating both parameters and handing them to
 * NumberUtils.min as Numbers.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

import java.util.List;

public class FuncMin extends AbstractFunction {
	public static final String FUNC_NAME = "min";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		// Exactly two parameters are accepted, so evaluate indexes expressions[0] and [1]
		// directly.
		if (parameterList.size() != 2) {
			throw new ParseError("min: incorrect param count (value1, value2 expected)", parser.currentInput(),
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
			// Both operands are evaluated before the cast; a non-numeric value throws
			// ClassCastException, which is logged below and gives null.
			result = NumberUtils.min((Number) p1, (Number) p2);
			return result;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return null;
	}

}
