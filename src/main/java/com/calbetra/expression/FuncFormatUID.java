/*
 * Formats a UID value as three dot-separated digit triples, optionally led by a prefix and a
 * hyphen. A 9-character value gets the fixed prefix only when the optional second parameter
 * evaluates to Boolean.TRUE. A 12-character value uses its own first three characters as prefix.
 * Null yields null, and other lengths and exceptions are logged and yield null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncFormatUID extends AbstractFunction {

	/**
	 * Four slots: the prefix, then the three digit groups.
	 */
	public static final String PATTERN_PREFIX_AND_DIGITS = "%s-%s.%s.%s";
	public static final String PATTERN_DIGITS_ONLY = "%s.%s.%s";
	/**
	 * Used when the second parameter is absent, so a 9-character UID gets no prefix by default.
	 */
	public static final Boolean DEFAULT_PREPEND_PREFIX = false;
	public static final String DEFAULT_PREFIX = "CHE";
	public static final String FUNC_NAME = "formatUID";

	public FuncFormatUID() {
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
			throw new ParseError("formatUID: incorrect param count (1 or 2 expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	// the optional second parameter tells whether a 9-digit UID gets the prefix; default is false
	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			IExpression[] parameters = getParameters();
			Object uid = parameters[0].evaluate(doc, context);
			if (uid == null) {
				return null;
			}
			String uids = uid.toString();
			String formatted = null;
			if (uids.length() == 9) {
				Object value = FuncFormatUID.DEFAULT_PREPEND_PREFIX;
				if (parameters.length > 1) {
					value = parameters[1].evaluate(doc, context);
				}
				// Only a Boolean TRUE counts; a string "true" or a null leaves the prefix off.
				boolean prependPrefix = Boolean.TRUE.equals(value);
				
				if (prependPrefix) {
					// "123456789" becomes "CHE-123.456.789" here, or "123.456.789" in the else
					// branch.
					formatted = String.format(FuncFormatUID.PATTERN_PREFIX_AND_DIGITS, 
										FuncFormatUID.DEFAULT_PREFIX, uids.substring(0, 3), uids.substring(3, 6), uids.substring(6, 9));
				} else {
					formatted = String.format(FuncFormatUID.PATTERN_DIGITS_ONLY, 
										uids.substring(0, 3), uids.substring(3, 6), uids.substring(6, 9));
				}
			} else if (uids.length() == 12) {
				// "ABC123456789" becomes "ABC-123.456.789": the value's first three characters
				// take the place of the fixed prefix.
				formatted = String.format(PATTERN_PREFIX_AND_DIGITS, 
										uids.substring(0, 3), uids.substring(3, 6), uids.substring(6, 9), uids.substring(9, 12));
			} else {
				getLogger().error("#eval: invalid UID, cannot format: {}", uids);
				return null;
			}
			return formatted;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
