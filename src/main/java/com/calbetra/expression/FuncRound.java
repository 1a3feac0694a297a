/*
 * Rounds one numeric operand to zero decimal places through NumberUtils.round for "round(x)".
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

import java.util.List;

public class FuncRound extends AbstractFunction {
	public static final String FUNC_NAME = "round";

	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param (the number to round) expected)", parser.currentInput(),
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
			Object opValue = expressions[0].evaluate(data, context);
			// A null operand gives null.
			if (opValue == null) {
				return null;
			} else {
				// The value goes through doubleValue first, so a Long beyond 2^53 may lose
				// precision before rounding. A non-Number throws ClassCastException, which is
				// logged below and gives null.
				return NumberUtils.round(((Number) opValue).doubleValue(), 0);
			}
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return null;
	}
}
