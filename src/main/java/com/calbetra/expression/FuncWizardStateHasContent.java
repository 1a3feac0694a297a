/*
 * Plugs into AbstractWizardStateFunction: evaluateState asks the given state whether it has
 * content for the document and context. getDefaultValue supplies Boolean.FALSE, and the other
 * arguments are not read.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.WizardState;

public class FuncWizardStateHasContent extends AbstractWizardStateFunction {
	public final static String FUNC_NAME = "wizardStateHasContent";
	
	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	protected Object getDefaultValue() {
		return Boolean.FALSE;
	}

	@Override
	protected Object evaluateState(Profile profile, Document document, Context context, WizardDefinition wizard, WizardState state) {
		return state.hasContent(document, context);
	}
}
