/*
 * Returns a JVM system property for "systemProperty(name)", or null if it is not set.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncSystemProperty extends AbstractFunction {
	public static final String FUNC_NAME = "systemProperty";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 1) {
			throw new ParseError("systemProperty: exactly one parameter expected", parser.currentInput(),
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
			// String.valueOf turns a null name into the text "null", so the lookup then runs for a
			// property of that name instead of failing.
			String argument = String.valueOf(getParameters()[0].evaluate(data, context));
			// The property is read on every evaluation, so changes made at runtime are seen.
			return System.getProperty(argument);
		} catch (Exception ex) {
			getLogger().error("#eval: error", ex);
		}
		return null;
	}
}
