/*
 * Expression function that renders a Calendar parameter as text with SimpleDateFormat. It uses the
 * pattern from an optional second parameter, or the default locale pattern when none is usable. A
 * null input and any failure both yield null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Formats parameterized date in a String representation.
 *
 */
public class FuncDateToString extends AbstractFunction {

	public static final String FUNC_NAME = "dateToStr";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1 && parameters.size() != 2) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param (date) expected, [optional] 2 param output date pattern expected)",
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		try {
			Object value = getParameters()[0].evaluate(data, context);
			if (value == null) {
				return null;
			}
			SimpleDateFormat fmt = null;
			// The pattern parameter is evaluated only when present, and a null pattern falls
			// through to the default formatter below. An invalid pattern makes the
			// SimpleDateFormat constructor throw, which the catch turns into null.
			if (getParameters().length > 1) {
				Object pattern = getParameters()[1].evaluate(data, context);
				if (pattern != null) {
					fmt = new SimpleDateFormat(pattern.toString());
				}
			}

			if (fmt == null) {
				// The no-argument SimpleDateFormat uses the default locale's short date and time
				// pattern.
				fmt = new SimpleDateFormat();
				getLogger().debug("#eval: date pattern parameter not found. Use local settings. context:{}", context);
			}
			// The value must be a Calendar; any other type fails this cast and yields null.
			Calendar date = (Calendar) value;
			return fmt.format(date.getTime());
		} catch (Exception e) {
			getLogger().error("#eval: error for context:{}", context, e);
			return null;
		}
	}
}
