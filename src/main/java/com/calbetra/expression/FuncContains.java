/*
 * Reports whether the first string parameter contains the second, as a case-sensitive substring
 * test.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncContains extends AbstractFunction
{
	public final static String FUNC_NAME = "contains";

	@Override
	public void validateParameters(final DefaultExpressionParser parser, final List<IExpression> parameters)
			throws ParseError {
				// Exactly two parameters, the text and the search word.
				if (parameters.size() != 2) {
					throw new ParseError(this.getFunctionName() + ": incorrect param count: 2 values expected.",
							parser.currentInput(), parser.currentPosition());
				}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}
	
	@Override
	public Object evaluate(final Document data, final Context inputCtx) {
		try {
			final IExpression pp[] = this.getParameters();

			// Both parameters must evaluate to strings; any other type throws ClassCastException
			// and yields null through the catch.
			final String text = (String) pp[0].evaluate(data, inputCtx);
			if ((text == null) || (text.length() == 0))
			{
				return Boolean.FALSE;
			}
			final String searchword = (String) pp[1].evaluate(data, inputCtx);
			// An empty search word gives FALSE, even though indexOf would find it at position 0.
			if ((searchword == null) || (searchword.length() == 0))
			{
				return Boolean.FALSE;
			}

			return text.indexOf(searchword) >= 0;
		}
		catch (final Exception e) {
			this.getLogger().error("#eval: error for context:{}", inputCtx, e);
			return null;
		}
	}
}
