/*
 * Expression function that takes one parameter, evaluates it as a list through evaluateAll, and
 * returns how many values it yields.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

/**
 * Counts the values the parameter evaluates to.
 *
 */
public class FuncCount extends AbstractFunction {

	public static final String FUNC_NAME = "count";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 expected)", parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		try {
			List res = getParameter(0).evaluateAll(data, context);
			// A null list means there is no result at all, so null is returned rather than 0.
			if (res == null) {
				return null;
			}
			// The size autoboxes to an Integer; any exception during evaluation is logged and
			// yields null.
			return res.size();
		} catch (Exception e) {
			getLogger().error("#eval: error for context:{}", context, e);
			return null;
		}
	}
}
