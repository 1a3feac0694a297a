/*
 * Tests whether the string form of the first value starts with the string form of the second, for
 * "startsWith(text, prefix)".
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncStartsWith extends AbstractFunction {
	public static final String FUNC_NAME = "startsWith";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 2) {
			throw new ParseError("startsWith: incorrect param count (2 expected)", parser.currentInput(),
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
			Object param1 = getParameter(0).evaluate(data, context);
			if (param1 == null) {
				// A null text never matches, and in that case its prefix is not evaluated.
				return Boolean.FALSE;
			}
			Object param2 = getParameter(1).evaluate(data, context);
			if (param2 == null) {
				// A null prefix counts as a match, like an empty prefix.
				return Boolean.TRUE;
			}

			boolean matches = param1.toString().startsWith(param2.toString());
			return (matches ? Boolean.TRUE : Boolean.FALSE);
		} catch (Exception ex) {
			getLogger().error("#eval: error", ex);
			// Errors give FALSE instead of null, so this method returns a Boolean on every path.
			return Boolean.FALSE;
		}
	}
}
