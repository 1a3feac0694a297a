/*
 * Plugs into AbstractWizardStateFunction: evaluateState asks the given state whether it is enabled
 * for the document and context, passing true as the third argument. getDefaultValue supplies
 * Boolean.FALSE.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.WizardState;

public class FuncWizardStateEnabled extends AbstractWizardStateFunction {
	public final static String FUNC_NAME = "wizardStateEnabled";
	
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
		return state.isEnabled(document, context, true);
	}
}
