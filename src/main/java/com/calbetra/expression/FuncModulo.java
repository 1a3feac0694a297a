/*
 * Computes "mod(dividend, divisor)" on whole numbers, returning null when either operand is null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncModulo extends AbstractFunction {
	public static final String FUNC_NAME = "mod";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 2) {
			throw new ParseError("mod: incorrect param count: 2 (dividend and divisor) expected", parser.currentInput(),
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

			Object divid = expressions[0].evaluate(data, context);
			if (divid == null) {
				return null;
			}
			// The divisor is evaluated only once the dividend is known to be non-null.
			Object divis = expressions[1].evaluate(data, context);
			if (divis == null) {
				return null;
			}
			// Both operands are truncated to long first, so 7.9 mod 3 is 7 % 3 = 1, and Java's %
			// keeps the dividend's sign, so -7 mod 3 is -1. A zero divisor throws
			// ArithmeticException, logged below, giving null.
			return ((Number) divid).longValue() % ((Number) divis).longValue();

		} catch (Exception ex) {
			getLogger().error("#eval: error", ex);
		}
		return null;
	}
}
