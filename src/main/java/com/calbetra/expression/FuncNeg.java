/*
 * Negates a single operand for "neg(x)", supporting only Long and Double values and keeping the
 * operand's type.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncNeg extends AbstractFunction {
	public static final String FUNC_NAME = "neg";


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> argList) throws ParseError {
		if (argList.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 expected)", parser.currentInput(),
				parser.currentPosition());
		}
	}


	@Override
	public Object evaluate(Document data, Context context) {
		try {
			IExpression[] expressions = getParameters();
			Object opValue = expressions[0].evaluate(data, context);
			// A null operand propagates as null.
			if (opValue == null) {
				return null;
			} else if (opValue instanceof Long) {
				// Long.MIN_VALUE negates to itself under two's complement arithmetic.
				return new Long(-((Long) opValue).longValue());
			} else if (opValue instanceof Double) {
				return new Double(-((Double) opValue).doubleValue());
			} else {
				// Any other type, such as Integer or BigDecimal, is logged with this expression
				// and gives null rather than throwing.
				getLogger().error("Type not negatable: {} in expression {}", opValue.getClass().getName(), this);
				return null;
			}
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return null;
	}
}
