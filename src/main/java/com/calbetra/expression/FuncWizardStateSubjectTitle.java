/*
 * Resolves the display text of the subject that a wizard state belongs to. With two parameters the
 * first names the wizard; with one, WizardDefinition.MAIN is used. The last parameter is always
 * the state id. The lookup runs profile, wizard view config, state tree, subject for the state,
 * its text key, and finally the message text. Any missing link returns null, and only a null state
 * id or a missing wizard config is logged.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.forms.wizardsview.jaxb.StateTreeNode;
import com.calbetra.forms.wizardsview.jaxb.SubjectNode;
import com.calbetra.forms.wizardsview.jaxb.WizardViewConfig;
import com.calbetra.text.StringUtils;
import com.calbetra.wizard.WizardDefinition;

import java.util.List;
import java.util.Locale;

public class FuncWizardStateSubjectTitle extends AbstractFunction {
	public static final String FUNC_NAME = "wizardStateSubjectTitle";

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() < 1 || parameters.size() > 2) {
			throw new ParseError(getFunctionName() + ": incorrect param count (1 or 2 params (either just the state id, or wizard id + state id) expected)", parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document document, Context context) {
		Profile profile = null;
		String stateId = null, wizardId = null;
		try {
			// An unknown major version leaves profile null. getWizardConfig then throws
			// NullPointerException, which the general catch logs before returning null.
			profile = ProfileRegistry.find(document.getMajorVersion());
			// index points at the parameter holding the state id: 0 with one parameter, and 1 once
			// the wizard id has been read.
			int index = 0;
			if (getParameterCount() > 1) {
				wizardId = StringUtils.toStringOrNull(getParameter(index++).evaluate(document, context));				
			}
			
			// A wizard-id parameter that comes back null also falls back to MAIN.
			if (wizardId == null) {
				wizardId = WizardDefinition.MAIN;
			}
			
			stateId = StringUtils.toStringOrNull(getParameter(index).evaluate(document, context));				
			if (stateId == null) {
				getLogger().error("#eval:  the state-id cannot be null");
				return null;							
			}
			
			WizardViewConfig wizardViewConfig = profile.getWizardConfig(wizardId);
			if (wizardViewConfig == null) {
				getLogger().error("#eval:  no wizard '{}' could be found in version {}", wizardId, document.getMajorVersion());
				return null;							
			}

			StateTreeNode stateTree = wizardViewConfig.getStateTree();
			if (stateTree == null) {
				return null;
			}
			
			SubjectNode subject = stateTree.getSubjectForState(stateId);
			if (subject == null) {
				return null;
			}
			
			// The main text key wins; the alternate key is used only when the main one is null.
			String subjectTitleKey = subject.getTextKey();
			if (subjectTitleKey == null) {
				subjectTitleKey = subject.getAltTextKey();
			}
			
			if (subjectTitleKey == null) {
				return null;
			}
			
			// The text is looked up in the JVM's default locale, not one taken from the document
			// or context. The true flag and the null argument array are passed through unchanged.
			return profile.getMessageText(Locale.getDefault(), subjectTitleKey, true, (Object[]) null);
		}
		catch (Exception e) {
			getLogger().error("#eval:  error", e);
			return null;								
		}
	}
}
