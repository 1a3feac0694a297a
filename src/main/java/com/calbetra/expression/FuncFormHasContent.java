/*
 * Expression function that asks the Profile registered for the document's major version whether
 * the form named by its single parameter has content in that document.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

/**
 * Performs checking if parameterized form contains content.
 *
 */
public class FuncFormHasContent extends AbstractFunction {

	public static final String FUNC_NAME = "formHasContent";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param (form id) expected)", parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		Profile p = null;
		String formId = null;
		try {
			p = ProfileRegistry.find(data.getMajorVersion());
			// A null form id throws a NullPointerException on toString, which the handler below
			// reports as a null parameter.
			formId = getParameter(0).evaluate(data, context).toString();
			return p.formHasContent(formId, p.getModel(), data);
		} catch (NullPointerException e) {
			// The handler tells a missing profile from a null form id by checking which local is
			// still unset; in any other case the message stays empty.
			String msg = "";
			if (p == null) {
				msg = ": no " + Profile.class.getName() + " with key '"+data.getMajorVersion()+"' found in " + ProfileRegistry.class.getName();
			} else {
				if (formId == null) {
					msg = ": parameter (form id) is null";
				}
			}
			getLogger().error("{}", msg, e);
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		// Every failure path ends here with false, so callers never receive null.
		return false;
	}
}
