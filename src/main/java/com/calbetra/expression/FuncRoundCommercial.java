/*
 * Applies the commercial method of RoundingMethod to one numeric operand for "roundCommercial(x)",
 * passing null through.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.RoundingMethod;

import java.util.List;

public class FuncRoundCommercial extends AbstractFunction {
	public static final String FUNC_NAME = "roundCommercial";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		// Exactly one parameter is accepted, so evaluate reads expressions[0] without a bounds
		// check.
		if (parameterList.size() != 1) {
			throw new ParseError(
				FUNC_NAME + ": incorrect param count (1 param (the number to round) expected)",
				parser.currentInput(), parser.currentPosition());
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
			if (opValue == null) {
				return null;
			} else {
				// The Number is handed over unconverted, so the rounding method sees the original
				// type. A non-Number throws ClassCastException, which is logged below and gives
				// null.
				return RoundingMethod.COMMERCIAL.round((Number) opValue);
			}
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return null;
	}
}
