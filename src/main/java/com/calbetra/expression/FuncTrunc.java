/*
 * Truncates a numeric amount to a whole number and, if a second argument is given, rounds it
 * toward zero to a multiple of that argument. validateParameters accepts one or two parameters at
 * parse time. evaluate returns a Long, or null when the amount is null or anything fails.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncTrunc extends AbstractFunction {
	public final static String FUNC_NAME = "trunc";
	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if ((parameters.size() < 1) || (parameters.size() > 2))
			throw new ParseError(FUNC_NAME + ": incorrect param count (amount[, truncAmount] expected)", parser.currentInput(), parser.currentPosition());
	}
	
	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}
	
	@Override
	public Object evaluate(Document document, Context context) {
		try {
			IExpression[] params = getParameters();
			Object amount = params[0].evaluate(document, context);
			if (amount == null) {
				return null;
			}
			Object  truncAmount = null;
			if (getParameterCount() > 1) {
				truncAmount = params[1].evaluate(document, context);
			}
			try {
				long truncated, result;
				// longValue drops the fraction toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
				truncated = ((Number) amount).longValue();
				// A second parameter that evaluates to null is treated like an absent one, giving
				// plain truncation.
				if (truncAmount == null) {
					result = truncated;
				}
				else {
					long divisor = ((Number) truncAmount).longValue();
					// Integer division also rounds toward zero: 1234.7 with truncAmount 100 gives
					// 1234 / 100 * 100 = 1200, and -1234 gives -1200. A divisor of 0 throws
					// ArithmeticException, which the outer catch logs before returning null.
					result = (truncated / divisor) * divisor;
				}
				return result;
			}
			catch (ClassCastException exc) {
				getLogger().error("Error evaluating {} ({}, {}): both arguments must be numbers", FUNC_NAME, amount, truncAmount);
				return null;
			}
		}
		catch (Exception exc) {
			getLogger().error("#eval: error", exc);
			return null;
		}
	}
}
