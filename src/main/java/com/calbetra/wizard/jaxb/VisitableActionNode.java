/*
 * Describes a wizard element that, when reached, stands for a view action rather than a dialog.
 * buildDependencies first runs the inherited build, then looks up the action id in the build
 * context's view action registry and logs when it cannot be resolved. getAction exposes the
 * result. Because it shows no dialog and is not a state, it contributes nothing to the dialog and
 * state id sets collected over the wizard.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.action.ActionRegistry;
import com.calbetra.core.BuildContext;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.adapter.response.IViewActionDescriptor;
import com.calbetra.wizard.ActionWizardElement;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A wizard step that hands a view action to the caller instead of showing a dialog. Entering it
 * leaves the wizard without a current state (see WizardNode.doGotoNode).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "visitableActionType")
public class VisitableActionNode extends AbstractVisitableNode implements ActionWizardElement {

	/**
	 * Id of the view action in action-view-mappings.xml.
	 */
	@XmlAttribute(name = "actionId", required = true)
	private String m_actionId;

	/**
	 * Set only by buildDependencies; stays null when the registry is absent or has no action with
	 * this id.
	 */
	@XmlTransient
	private IViewActionDescriptor m_action;

	@Override
	public String getActionId() {
		return m_actionId;
	}

	/**
	 * The view action resolved in buildDependencies; null when it was not found.
	 */
	public IViewActionDescriptor getAction() {
		return m_action;
	}

	@Override
	public void buildDependencies(WizardNode wizard, BuildContext context, ModelConfiguration model, ExpressionParser parser) {
		// The shared node setup of AbstractVisitableNode runs first; the action lookup below only
		// adds to it.
		super.buildDependencies(wizard, context, model, parser);
		ActionRegistry<IViewActionDescriptor> registry = context.getViewActionRegistry();
		// Without a registry the lookup is skipped, m_action stays null and the error below is
		// logged, the same as for an unknown id.
		if (registry != null) {
			m_action = registry.getAction(m_actionId);
		}
		// A missing action is only logged, and the node stays in the wizard with getAction
		// returning null, so callers have to check for null.
		if (m_action == null) {
			getLogger().error("visitable action '{}' of wizard '{}' references view action '{}', but no such action can be found in version {}",
					getId(), wizard.getId(), m_actionId, context.getVersion());
		}
	}

	/**
	 * An action node shows no dialog, so it adds no dialog id.
	 */
	@Override
	public void collectDialogIds(Set<String> dialogIds) {
		// nothing to add
	}

	/**
	 * An action node is not a state, so it adds no state id.
	 */
	@Override
	public void collectStateIds(Set<String> stateIds) {
		// nothing to add
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", getId(), "actionId", m_actionId);
	}
}
