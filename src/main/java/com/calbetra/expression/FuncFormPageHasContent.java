/*
 * Expression function that asks the Profile for the document's major version whether one page of a
 * form has content. The first two parameters give the form and page ids. Any further parameters
 * name model ids, which are collected into a set and passed on together with the model, document
 * and context.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.text.DataUtils;

import java.util.List;
import java.util.Set;

/**
 * Performs checking if parameterized form page contains some content.
 *
 */
public class FuncFormPageHasContent extends AbstractFunction {

	public static final String FUNC_NAME = "formPageHasContent";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if(parameters.size()<2){
			throw new ParseError(FUNC_NAME+": incorrect param count (at least 2 params (form id and page id, and possibly a list of excluded model ids) expected)",parser.currentInput(), parser.currentPosition());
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
		String pageId = null;
		try {
			p = ProfileRegistry.find(data.getMajorVersion());
			formId = getParameter(0).evaluate(data, context).toString();
			pageId = getParameter(1).evaluate(data,context).toString();
			// Stays null when only two parameters are given, and null is then passed to
			// formPageHasContent.
			Set checked = null;
			for(int i=2; i<getParameterCount(); ++i)
			{
				Object string = getParameter(i).evaluate(data, context);
				// Extra parameters that evaluate to null are skipped. The others are added as text
				// through DataUtils.addToSet, whose return value replaces the current set.
				if(string!=null) checked = DataUtils.addToSet(checked, string.toString());
			}
			return p.formPageHasContent(formId, pageId, p.getModel(), data, context, checked);
		} catch (NullPointerException e) {
			// The handler reports whether the profile, the form id or the page id was missing by
			// checking which local is still unset; every failure returns false.
			String msg = "";
			if (p == null) {
				msg = ": no " + Profile.class.getName() + " with key '"+data.getMajorVersion()+"' found in " + ProfileRegistry.class.getName();
			} else {
				if (formId == null) {
					msg = ": fist parameter (form id) is null";
				} else if (pageId == null) {
					msg = ": second parameter (page id) is null";
				}
			}
			getLogger().error("#eval: {}", msg, e);
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return false;
	}
}
