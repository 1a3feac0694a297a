/*
 * Resolves a localized message text for the expression "message(key, args...)". The key and any
 * further parameters are evaluated against the document and context. The text comes from the
 * profile registered for the document's major version, using the JVM default locale.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.text.StringUtils;

import java.util.List;
import java.util.Locale;

public class FuncMessage extends AbstractFunction {
	public static final String FUNC_NAME = "message";


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		// Only a lower bound is checked, so any number of format arguments may follow the key.
		if (parameterList.size() < 1) {
			throw new ParseError(getFunctionName() + ": incorrect param count (at least one param (message key) expected)",
				parser.currentInput(), parser.currentPosition());
		}
	}


	@Override
	public Object evaluate(Document data, Context context) {
		Object result = null;
		try {
			Profile profile = ProfileRegistry.find(data.getMajorVersion());
			String key = StringUtils.toStringOrNull(getParameter(0).evaluate(data, context));
			// A null key yields null without consulting the profile.
			if (key == null) {
				return null;
			}
			Object[] params = null;
			// With only the key, params stays null; for message(k, a, b) params is [a, b],
			// parameter i landing at index i - 1.
			if (getParameterCount() > 1) {
				params = new Object[getParameterCount() - 1];
				for (int i = 1; i <= params.length; i++) {
					params[i - 1] = getParameter(i).evaluate(data, context);
				}
			}

			result = profile.getMessageText(Locale.getDefault(), key, true, params);
			return result;
		} catch (Exception e) {
			// Any failure is logged and gives null, including a missing profile for the version,
			// which throws when getMessageText is called on it.
			getLogger().error("#eval: error", e);
		}
		return null;
	}
}
