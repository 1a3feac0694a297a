/*
 * Sums all values produced by one parameter, for "sum(list)", by passing the full list from
 * evaluateAll to NumberUtils.sum.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

import java.util.List;

public class FuncSum extends AbstractFunction {
	public static final String FUNC_NAME = "sum";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 1) {
			throw new ParseError("sum: incorrect param count (1 expected)", parser.currentInput(),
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
			// evaluateAll is used instead of evaluate so that a multi-valued reference contributes
			// every value.
			List<Object> arg = getParameter(0).evaluateAll(data, context);
			return NumberUtils.sum(arg);
		} catch (Exception ex) {
			// Any failure is logged and gives null.
			getLogger().error("#eval: error", ex);
		}
		return null;
	}
}
