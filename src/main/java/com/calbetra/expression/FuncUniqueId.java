/*
 * Builds an identifier string from an optional prefix, a random UUID, a dot, a static running
 * counter and an optional suffix. A prefix or suffix that fails to evaluate is logged and left
 * out, and the identifier is still built.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;
import java.util.UUID;

public class FuncUniqueId extends AbstractFunction {
	public static final String FUNC_NAME = "uniqueId";
	/**
	 * Shared by every instance; each evaluate call appends its current value and then advances it
	 * by one.
	 */
	public static long s_uniqueCounter = 0;

	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() > 2) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (maximum 2 params (prefix and possibly suffix) expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}
	
	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document document, Context context) {
		try {
			Object prefix = null, suffix = null;
			if (getParameterCount() > 0) {
				try {
					prefix = getParameter(0).evaluate(document, context);
				}
				catch (Exception exc) {
					getLogger().error("#eval: error evaluating prefix: {}", getParameter(0), exc);
				}
			}
			if (getParameterCount() > 1) {
				try {
					suffix = getParameter(1).evaluate(document, context);
				}
				catch (Exception exc) {
					getLogger().error("#eval: error evaluating suffix: {}", getParameter(1), exc);
				}
			}
			// Prefix and suffix are appended with no separator. For example, prefix 'doc-' on the
			// first call gives "doc-" + uuid + ".0", and the next call ends in ".1".
			StringBuffer result = new StringBuffer();

			if (prefix != null)
				result.append(prefix);
			result.append(UUID.randomUUID());	
			result.append(".");
			result.append(s_uniqueCounter++);		
			if (suffix != null)
				result.append(suffix);

			return result.toString();
		}
		catch (Exception exc) {
			getLogger().error("#eval: error", exc);
			return null;
		}
	}
}
