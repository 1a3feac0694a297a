package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

/**
 * Performs formatting of the AHV number.
 *
 */

public class FuncFormatAHV11 extends AbstractFunction {

	public static final String FUNC_NAME = "formatAHV11";
	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 expected)", parser.currentInput(), parser.currentPosition());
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
			if(value == null) {
				return null;
			}
			// Any value is taken by its text form, so a number is accepted as well as a string.
			String ahv11 = value.toString();
			// Only the length is checked, not whether the characters are digits; any other length
			// is logged and gives null.
			if(ahv11.length() != 11) {
				getLogger().error("#eval: invalid AHV11, cannot format:{}",ahv11);
				return null;
			}
			//format AHV11
			String formatedAHV11 = String.format("%s.%s.%s.%s", ahv11.substring(0,3), ahv11.substring(3,5), ahv11.substring(5,8), ahv11.substring(8,11));
			return formatedAHV11;
			
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}

}
