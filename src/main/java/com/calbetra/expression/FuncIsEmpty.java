/*
 * Answers whether the parameter's string form is empty, by default after trimming whitespace; an
 * optional second parameter turns trimming on or off. Null counts as empty, and any exception is
 * logged and gives null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncIsEmpty extends AbstractFunction {

	public static final String FUNC_NAME = "isEmpty";

	private static final boolean trimByDefault = true;
	
	public FuncIsEmpty() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1 && parameters.size() != 2) {
			throw new ParseError(FUNC_NAME + ": incorrect param count: value expected. Second parameter is optional.", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			IExpression[] parameters = getParameters();
			Object value = parameters[0].evaluate(doc, context);
			if (value == null) {
				return Boolean.TRUE;
			}
			String sval = value.toString();
			// The string form is taken before the option is read, so reusing value for the option
			// does not change what is tested.
			boolean trim = FuncIsEmpty.trimByDefault;
			if (parameters.length > 1) {
				value = parameters[1].evaluate(doc, context);
				trim = parseTrimOption(value);
			}
			// With trimming, "  " is empty; without it, its length of 2 makes it non-empty.
			return trim ? sval.trim().length() == 0 : sval.length() == 0;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}

	/**
	 * Boolean.valueOf is true only for the string "true" in any case, so "yes" or null gives
	 * false. If the cast throws, the default true is kept.
	 */
	private boolean parseTrimOption(Object value) {
		boolean result = false;
		try {
			result = Boolean.valueOf((String) value); 
		} catch (Exception e) {
			result = FuncIsEmpty.trimByDefault;
		}
		return result;
	}
}
