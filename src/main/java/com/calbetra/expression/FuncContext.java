/*
 * Zero-argument expression function that returns the evaluation context as text and never reads
 * the document.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.text.StringUtils;

import java.util.List;

/**
 * Performs retrieving of the current Context of the computed IExpression.
 *
 */
public class FuncContext extends AbstractFunction {

	public static final String FUNC_NAME = "context";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		// Any argument is a parse error, so the function can only be written with empty
		// parentheses.
		if (parameters.size() != 0) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (0 expected)", parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		// The context object is converted to a string by StringUtils.toStringOrNull.
		return StringUtils.toStringOrNull(context);
	}
}
