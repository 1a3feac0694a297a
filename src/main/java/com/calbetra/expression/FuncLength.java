/*
 * Returns the character count of the parameter's string form as an Integer, e.g. 1234L gives 4.
 * Null stays null, and exceptions are logged and give null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncLength extends AbstractFunction {

	public static final String FUNC_NAME = "length";

	public FuncLength() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count " +
					"(1 param (the string whose length must be checked) expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			IExpression[] parameters = getParameters();
			Object value = parameters[0].evaluate(doc, context);
			if (value == null) {
				return null;
			}
			return value.toString().length();
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
