/*
 * Formats a 13-character value as dot-separated groups of 3, 4, 4 and 2 characters. Null input
 * yields null, any other length is logged and yields null, and any exception during evaluation is
 * logged and also yields null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncFormatAHV13 extends AbstractFunction {

	public static final String FUNC_NAME = "formatAHV13";
	
	public FuncFormatAHV13() {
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
			throw new ParseError("formatAHV13: incorrect param count (1 expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			Object ahv13 = getParameters()[0].evaluate(doc, context);
			if (ahv13 == null) {
				return null;
			}
			String ahv13s = ahv13.toString();
			// Length is checked on the string form, so a number with 13 digits passes as well as a
			// 13-character string.
			if (ahv13s.length() != 13) {
				getLogger().error("#eval: invalid AHV13, cannot format: {}", ahv13s);
				return null;
			}
			// Splits at offsets 3, 7 and 11, e.g. "1234567890123" becomes "123.4567.8901.23".
			ahv13s = String.format("%s.%s.%s.%s", ahv13s.substring(0, 3), 
							ahv13s.substring(3, 7), ahv13s.substring(7, 11), 
							ahv13s.substring(11, 13));
			return ahv13s;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}

}
