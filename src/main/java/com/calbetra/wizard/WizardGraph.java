/*
 * Forward-transition graph of a wizard, built from the wizard node and model, then queried for the
 * next-state nodes of one state or of the whole wizard.
 */
package com.calbetra.wizard;

import com.calbetra.core.BuildContext;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.wizard.jaxb.NextStateNode;
import com.calbetra.wizard.jaxb.WizardNode;

import java.util.Collection;

public interface WizardGraph {
	public void buildDependencies(WizardNode wizard, BuildContext context, ModelConfiguration model, ExpressionParser parser);

	/**
	 * Access the forward-transitions of the input state ID.
	 */
	public Collection<NextStateNode> getNextStates(String stateId);
	public Collection<NextStateNode> getNextStates();
}
