/*
 * Expression function that applies String.format, using the first parameter as the pattern and the
 * remaining parameters, evaluated in order, as its arguments.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

/**
 * Performs formatting of the parameterized expressions based on a format pattern.
 *
 */
public class FuncFormat extends AbstractFunction {

	public static final String FUNC_NAME = "format";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() < 1) {
			throw new ParseError(FUNC_NAME + ": at least one argument expected", parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		try {
			IExpression[] params = getParameters();
			// String.valueOf turns a null pattern into the text "null".
			String format = String.valueOf(params[0].evaluate(data, context));
			// There is one slot per remaining parameter; with only the pattern, the array is
			// empty.
			Object[] formatArgs = new Object[params.length - 1];
			for (int i = 1; i < params.length; ++i) {
				formatArgs[i - 1] = params[i].evaluate(data, context);
			}
			// For example, "%s-%03d" with "A" and 7 gives "A-007"; a malformed pattern or a
			// mismatched argument throws, and the catch returns null.
			return String.format(format, formatArgs);
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
