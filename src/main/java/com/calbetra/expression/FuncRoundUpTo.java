/*
 * Rounds a whole amount up to the next multiple of a resolution for "roundupto(amount[,
 * resolution])". Without a resolution, the amount is only truncated to a long.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncRoundUpTo extends AbstractFunction {
	public static final String FUNC_NAME = "roundupto";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() < 1 || parameterList.size() > 2) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (amount[, roundAmount] expected)", parser.currentInput(),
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
			IExpression[] expressions = getParameters();
			Object value = expressions[0].evaluate(data, context);
			if (value == null) {
				return null;
			}
			Object roundUpTo = null;
			// The optional second parameter is evaluated only when it is given, and a null result
			// behaves like no resolution.
			if (getParameterCount() > 1) {
				roundUpTo = expressions[1].evaluate(data, context);
			}
			try {
				// Fractions are truncated first, so 7.8 becomes 7 before rounding.
				long amount = ((Number) value).longValue();
				if (roundUpTo == null) {
					return amount;
				}
				long resolution = ((Number) roundUpTo).longValue();
				// Rounds up to the next multiple: 7 with 5 gives 10, 10 with 5 stays 10, and -7 with
				// 5 gives -5. A zero resolution throws, which is logged and gives null.
				return Math.floorDiv(amount + resolution - 1, resolution) * resolution;
			} catch (ClassCastException e) {
				// Non-numeric arguments land here: the error is logged and the method falls
				// through to return null.
				getLogger().error("Error evaluating {}({},{}): both arguments must be numbers", FUNC_NAME, value, roundUpTo);
			}
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return null;
	}
}
