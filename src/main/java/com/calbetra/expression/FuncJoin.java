/*
 * Concatenates all values of the first parameter, obtained through evaluateAll, into one string,
 * with the optional separator between them; the separator defaults to empty. Null values are
 * skipped without adding a separator, so values "a", null, "b" with ", " give "a, b". Exceptions
 * are logged and give null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncJoin extends AbstractFunction {

	public static final String FUNC_NAME = "join";

	public FuncJoin() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() < 1 || parameters.size() > 2) {
			throw new ParseError(FUNC_NAME + ": incorrect param count -> first parameter is required " +
					"(represents expression) and second (optional) parameter - string separator", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		StringBuffer result = new StringBuffer();
		try {
			IExpression[] parameters = getParameters();
			// The separator is evaluated once, before the values, and reused for every gap.
			String separator = parameters.length > 1 ? 
					parameters[1].evaluate(doc, context).toString() : "";
			boolean first = true;
			for (Object singleValue : parameters[0].evaluateAll(doc, context)) {
				if (singleValue != null) {
					if (!first) {
						result.append(separator);
					}
					first = false;
					// The regex matches a backslash followed by n, so that two-character sequence
					// becomes a real newline.
					result.append(singleValue.toString().replaceAll("\\\\n", "\n"));
				}
			}
			getLogger().debug("#eval: {}:\t{}", context, result.toString());
			return result.toString();
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
