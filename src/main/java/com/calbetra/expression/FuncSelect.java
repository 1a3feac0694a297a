/*
 * Picks one element by zero-based index for "select(list, index)", from the full list of values a
 * parameter produces.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncSelect extends AbstractFunction {
	public static final String FUNC_NAME = "select";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 2) {
			throw new ParseError("select: incorrect param count (2 expected)", parser.currentInput(),
				parser.currentPosition());
		}
	}


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public Object evaluate(Document data, Context context) {
		Object i = null;
		try {
			// evaluateAll yields every value of the first parameter, not just one.
			List<Object> arg = getParameter(0).evaluateAll(data, context); 
			i = getParameter(1).evaluate(data, context);
			int idx = ((Number) i).intValue();
			// Out-of-range indexes give null: for [a, b, c], index 2 gives c, while 3 or -1 give
			// null. A fractional index is truncated by intValue.
			if (idx < 0 || arg.size() < idx + 1) {
				return null;
			}
			return arg.get(idx);
		} catch (ClassCastException ex) {
			// The detail text is added only when the index is non-null and not a Number; other
			// cast failures log an empty message with the exception.
			getLogger().error("{}", (i != null && !(i instanceof Number) ? ": second parameter (index: " + i + ") is not a number" : ""), ex);
		} catch (Exception ex) {
			getLogger().error("#eval: error", ex);
		}
		return null;
	}
}
