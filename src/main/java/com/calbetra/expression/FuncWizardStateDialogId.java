/*
 * Plugs into AbstractWizardStateFunction: evaluateState returns the dialog id of the state it is
 * given, and getDefaultValue supplies null. evaluateState ignores the profile, document, context
 * and wizard arguments and reads only the state.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.WizardState;

public class FuncWizardStateDialogId extends AbstractWizardStateFunction {
	public static final String FUNC_NAME = "wizardStateDialogId";

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	protected Object evaluateState(Profile profile, Document document, Context context, WizardDefinition wizard, WizardState state) {
		return state.getDialogId();
	}

	@Override
	protected Object getDefaultValue() {
		return null;
	}
}
