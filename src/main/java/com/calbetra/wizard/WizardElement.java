/*
 * Base contract for wizard parts: attach to the wizard node, build dependencies against the model
 * and expression parser, add dialog and state ids to caller-supplied sets, and report enabled
 * status for a document and context, optionally in strict mode.
 */
package com.calbetra.wizard;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.wizard.jaxb.WizardNode;

import java.util.Set;

public interface WizardElement {
	public void setWizard(WizardNode wizard);
	public void buildDependencies(WizardNode wizard, BuildContext context, ModelConfiguration model, ExpressionParser parser);
	public void collectDialogIds(Set<String> dialogIds);
	public void collectStateIds(Set<String> stateIds);
	public String getId();

	/**
	 * WARNING: This API doesn't support tri-state logic
	 */
	public boolean isEnabled(Document doc, Context context, boolean strict);
	public boolean isEnabled(Document doc, Context context);
}
