/*
 * Left-pads a value to a minimum width for "pad(value, padString, decimals, width)". Numeric input
 * is first cut to the given number of decimal places, while non-numeric input is padded as its
 * string form.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class FuncPad extends AbstractFunction {
	public static final String FUNC_NAME = "pad";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 4) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (4 expected)", parser.currentInput(),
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
			Object value = getParameter(0).evaluate(data, context);
			if (value == null) {
				return null;
			}
			String strValue = value.toString();

			// The pad string is evaluated before the numeric check, so it is read even when no
			// padding is needed.
			Object padChar = getParameter(1).evaluate(data, context);
			try {
				// If the value does not parse as a number, the exception is swallowed, the
				// decimals parameter is never evaluated and the string stays unchanged.
				double d = Double.parseDouble(strValue);
				long decimalPlaces = (Long) getParameter(2).evaluate(data, context);
				// This truncates rather than rounds: with 0 decimals 3.9 becomes "3", and with 2
				// decimals "3.456" becomes "3.45" while "3" becomes "3.00".
				if (decimalPlaces == 0) {
					strValue = ((long) d) + "";
				} else {
					strValue = new BigDecimal(strValue).setScale((int) decimalPlaces, RoundingMode.DOWN).toPlainString();
				}
			} catch (NumberFormatException ex) {
			}

			// Example: pad(42, "0", 0, 5) gives "00042". A width that is not a Long, or a null pad
			// string once padding is needed, throws and is logged, giving null.
			long numPadChars = (Long) getParameter(3).evaluate(data, context);
			String paddedValue = strValue;
			// Prepends the whole pad string until the width is reached, so a longer pad string can
			// overshoot it. An empty pad string leaves the value as it is.
			while (paddedValue.length() < numPadChars && padChar.toString().length() > 0) {
				paddedValue = padChar.toString() + paddedValue;
			}
			return paddedValue;
		} catch (Exception ex) {
			getLogger().error("#eval: error", ex);
			return null;
		}
	}
}
