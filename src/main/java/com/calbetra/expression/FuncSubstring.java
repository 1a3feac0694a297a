/*
 * Extracts part of a value's string form for "substring(text, start[, end])". It gives null when
 * the text or start is null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncSubstring extends AbstractFunction {
	public static final String FUNC_NAME = "substring";

	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() < 2 || parameterList.size() > 3) {
			throw new ParseError("substring: incorrect param count (2 or 3 expected)", parser
				.currentInput(), parser.currentPosition());
		}
	}


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public Object evaluate(Document data, Context context) {
		try {
			Object s = getParameter(0).evaluate(data, context);
			if (s == null) {
				return null;
			}
			Number offset = (Number) getParameter(1).evaluate(data, context);
			if (offset == null) {
				return null;
			}
			Number count = null;
			if (getParameterCount() > 2) {
				// A missing or null third value means "to the end of the string".
				count = (Number) getParameter(2).evaluate(data, context);
			}

			String retval;
			String sString = s.toString();
			// The third value is passed to String.substring as an end index, not a length, so
			// "abcdef" with 1 and 3 gives "bc". An end at or past the length falls back to the
			// whole tail, so "abcdef" with 1 and 10 gives "bcdef".
			if (count != null && count.intValue() < sString.length()) {
				retval = sString.substring(offset.intValue(), count.intValue());
			} else {
				retval = sString.substring(offset.intValue());
			}
			return retval;
		} catch (Exception ex) {
			// Indexes outside the string throw IndexOutOfBoundsException, which is logged here and
			// gives null.
			getLogger().error("#eval: error", ex);
			return null;
		}
	}
}
