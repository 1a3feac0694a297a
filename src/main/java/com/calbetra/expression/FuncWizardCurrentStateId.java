/*
 * Returns the id of the current state of a named wizard for a document. The profile is found from
 * the document's major version, and the single parameter is evaluated and used as the wizard id to
 * get a WizardDefinition. That definition is then asked for its current state given the document
 * and context. A null wizard id, or no current state, returns null without logging; every other
 * failure logs and returns null.
 */
package com.calbetra.expression;

import com.calbetra.core.Profile;
import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.WizardState;

import java.util.List;

public class FuncWizardCurrentStateId extends AbstractFunction {
	public final static String FUNC_NAME = "wizardCurrentStateId";
	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param (wizard id) expected)", parser.currentInput(), parser.currentPosition());
		}
	}
	
	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document document, Context context) {
		Profile profile = null;
		Object wizardIdObj = null;
		try {
			// An unknown major version leaves profile null. getWizardDefinition then throws
			// NullPointerException, and the first catch reports it as a missing profile. Any other
			// NullPointerException in this block gets the same message.
			profile = ProfileRegistry.find(document.getMajorVersion());
			wizardIdObj = getParameter(0).evaluate(document, context);
			if (wizardIdObj == null)
				return null;
			
			// The id is matched by its toString text, so a numeric parameter is looked up by its
			// decimal form.
			WizardDefinition wizard = profile.getWizardDefinition(wizardIdObj.toString());
			if (wizard == null) {
				getLogger().error("#eval: no wizard with id '{}' found in version key '{}'", 
						wizardIdObj, document.getMajorVersion());
				return null;			
			}
			
			WizardState currentState = wizard.getCurrentState(document, context);
			if (currentState == null) {
				return null;
			}
			else {
				return currentState.getId();
			}
		}
		catch (NullPointerException e) {
			// The message names the major version and the registry class, not the wizard id that
			// was evaluated.
			getLogger().error("#eval: no {} with key '{}' found in {}", Profile.class.getName(), document.getMajorVersion(), ProfileRegistry.class.getName(), e);			
			return null;
		}
		catch (Exception exc) {
			getLogger().error("#eval: error", exc);
			return null;
		}
	}
}
