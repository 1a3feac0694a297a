/*
 * Expression function that returns the localized title of a dialog. It finds the Profile
 * registered for the document's major version and asks it for the title of the dialog id given as
 * the single parameter.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;
import java.util.Locale;

/**
 * Retrieves the title of the parameterized dialog.
 *
 */
public class FuncDialogTitle extends AbstractFunction {

	public static final String FUNC_NAME = "dialogTitle";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param (dialog id) expected)", parser.currentInput(), parser.currentPosition());
		}

	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		Profile p = null;
		Object key = null;
		try {

			Object formId = null;
			// The profile is chosen per document, so documents of different major versions get
			// their titles from different profiles.
			p = ProfileRegistry.find(data.getMajorVersion());
			IExpression param = getParameter(0);
			formId = param.evaluate(data, context);
			// A null dialog id yields null without consulting the profile.
			if (formId == null) {
				return null;
			}
			// The id is passed as text, and the title is resolved in the JVM default locale.
			return p.getDialogTitle(formId.toString(), Locale.getDefault(), data, context);
		} catch (NullPointerException e) {
			// A NullPointerException is logged as a missing profile for the document's major
			// version; this and any other failure return null.
			getLogger().error("No {} with key '{}' found in {}", new Object[] { Profile.class.getName(), data.getMajorVersion(), ProfileRegistry.class.getName(), e });
			return null;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
