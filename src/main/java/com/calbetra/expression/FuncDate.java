/*
 * Expression function that parses the text form of its first parameter into a date through
 * DateConverter.parse. An optional second parameter decides whether a parse failure is logged, and
 * every failure path returns null instead of throwing.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.date.DateConverter;

import java.util.List;

/**
 * Converts the parameterized date in a String representation 
 * to the Date format.
 *
 */
public class FuncDate extends AbstractFunction {

	public static final String FUNC_NAME = "date";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		// Accepts date(text) or date(text, lenient).
		if (parameters.size() < 1 || parameters.size() > 2) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 or 2 params expected: stringToParse [lenient])", parser.currentInput(),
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
			IExpression[] param = getParameters();
			Object value = param[0].evaluate(data, context);
			if (value == null) {
				return null;
			}
			try {
				// Any non-null value is parsed through its toString, so values that are not
				// Strings are accepted too.
				return DateConverter.parse(value.toString());
			} catch (IllegalArgumentException e) {
				// When parsing fails with no second parameter, nothing is logged. A second
				// parameter that evaluates to Boolean.TRUE also keeps it silent, and any other
				// second value logs the error. All three cases return null.
				if (param.length > 1) {
					Object lenient = param[1].evaluate(data, context);
					if (Boolean.TRUE.equals(lenient)) {
						return null;
					}
					getLogger().error("#eval: error for context:{}", context, e);
				}
				return null;
			}
		} catch (Exception e) {
			getLogger().error("#eval: error for context:{} and data:{}", new Object[] { context, data, e });
			return null;
		}
	}
}
