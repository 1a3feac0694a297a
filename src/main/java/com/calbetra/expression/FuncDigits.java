/*
 * Expression function that counts the digits of a single numeric parameter, converting its value
 * with NumberUtils.toNumber and delegating the count to NumberUtils.countDigits.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

import java.util.List;

/**
 * Performs the count of the digits of the specified number.
 *
 */
public class FuncDigits extends AbstractFunction {
	public static final String FUNC_NAME = "digits";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param (the number whose digits to count) expected)", parser.currentInput(),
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
			IExpression param = getParameters()[0];

			Object value = param.evaluate(data, context);
			
			// A missing value counts as 0 digits rather than null.
			if (value == null) return 0;
			
			// The conversion lets values that are not Numbers be counted. When it yields null, an
			// error naming the value and the function is logged.
			Number number = NumberUtils.toNumber(value);

			if (number == null) {
				getLogger().error("Invalid parameter {} in function {} the parameter must be a number", value, getFunctionName());
			}

            return NumberUtils.countDigits(number);
		} catch (Exception e) {
			// Exceptions are logged and give null, so null means a failure while 0 means a missing
			// value.
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
