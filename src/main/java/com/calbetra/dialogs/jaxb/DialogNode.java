/*
 * Binds one dialog element of dialogs.xml and serves its settings at run time. buildDependencies
 * compiles the enable text and registers this node as a dependent of the resulting expression.
 * When that expression reports a change, sourceChanged forwards it to this node's own dependents
 * with the node as the source, so listeners subscribe to the dialog rather than to its expression.
 * isEnabled evaluates the same expression for a document and context. Pre-save and post-close
 * actions can be declared per wizard, and selectActionId picks the one for the caller's wizard.
 */
package com.calbetra.dialogs.jaxb;

import com.calbetra.actions.ActionContext;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * One dialog of dialogs.xml: its enabling condition, the model actions run around it and the key
 * of its model adapter. As a change source it tells its dependents when its enabling condition
 * changes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dialogType")
public class DialogNode implements ChangeSource, Dependent, AdapterBase {

	/**
	 * Required in the XML; DialogConfigNode indexes dialogs by this value.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * Raw condition text, which buildDependencies compiles into m_enable.
	 */
	@XmlElement(name = "enable", required = false)
	private String m_enableAttr;

	/**
	 * Null before buildDependencies runs. isEnabled treats null as enabled, so a node used before
	 * it is built counts as enabled.
	 */
	@XmlTransient
	private IExpression m_enable;

	/**
	 * Id of the adapter config in adapters.xml.
	 */
	@XmlElement(name = "modelAdapterKey", required = false)
	private String m_modelAdapterKey;

	@XmlElement(name = "onLoadActionId", required = false)
	private String m_onLoadActionId;

	@XmlElement(name = "preValidationActionId", required = false)
	private String m_preValidationActionId;

	@XmlElement(name = "preCancelActionId", required = false)
	private String m_preCancelActionId;

	/**
	 * The action to run before saving, per wizard (see getPreSaveActionId).
	 */
	@XmlElements(@XmlElement(name = "preSaveAction", type = WizardActionNode.class))
	private List<WizardActionNode> m_preSaveActions = new ArrayList<WizardActionNode>();

	/**
	 * The action to run after closing, per wizard (see getPostCloseActionId).
	 */
	@XmlElements(@XmlElement(name = "postCloseAction", type = WizardActionNode.class))
	private List<WizardActionNode> m_postCloseActions = new ArrayList<WizardActionNode>();

	/**
	 * A set, so a dependent registered twice is told once.
	 */
	@XmlTransient
	private final Set<Dependent> m_dependents = new LinkedHashSet<Dependent>();

	public String getId() {
		return m_id;
	}

	/**
	 * Compiles the enabling condition and subscribes to it.
	 */
	public void buildDependencies(BuildContext context, ModelConfiguration model, ExpressionParser parser) {
		// A null result is allowed and is checked below; only a compiled expression gets this node
		// as a dependent.
		m_enable = ExpressionCompiler.compileExpressionChecked(model, parser, m_enableAttr, true);
		if (m_enable != null) {
			// Registering here is what lets sourceChanged receive the changes of the expression.
			m_enable.addDependent(this);
		}
	}

	/**
	 * Enabled without a condition, otherwise only when the condition gives TRUE.
	 */
	public boolean isEnabled(Document doc, Context context) {
		// Anything other than Boolean.TRUE, including null or a non-boolean result, counts as
		// disabled.
		return m_enable == null || Boolean.TRUE.equals(m_enable.evaluate(doc, context));
	}

	public String getModelAdapterKey() {
		return m_modelAdapterKey;
	}

	public String getOnLoadActionId() {
		return m_onLoadActionId;
	}

	public String getPreValidationActionId() {
		return m_preValidationActionId;
	}

	public String getPreCancelActionId() {
		return m_preCancelActionId;
	}

	/**
	 * The action for the wizard the dialog is shown in, else the one declared without a wizard;
	 * null when neither exists.
	 */
	public String getPreSaveActionId(ActionContext actionContext) {
		return selectActionId(m_preSaveActions, actionContext);
	}

	/**
	 * Chosen like getPreSaveActionId.
	 */
	public String getPostCloseActionId(ActionContext actionContext) {
		return selectActionId(m_postCloseActions, actionContext);
	}

	/**
	 * Scans the actions in declaration order. A wizard-specific match beats the wizard-less
	 * fallback whatever their positions.
	 */
	protected String selectActionId(List<WizardActionNode> actions, ActionContext actionContext) {
		// Without an action context wizardId is null, so only actions declared without a wizard
		// can be chosen.
		String wizardId = actionContext != null ? actionContext.getWizardId() : null;
		String result = null;
		for (WizardActionNode action : actions) {
			// Only the first action without a wizard is kept as fallback; later ones are ignored.
			if (action.m_wizardId == null) {
				if (result == null) {
					result = action.m_actionId;
				}
			} else if (action.m_wizardId.equals(wizardId)) {
				// Example: entries (a, no wizard), (b, w1), (c, w2) give b for wizard w1, and give
				// a for wizard w3 or when there is no context.
				return action.m_actionId;
			}
		}
		// Null when the list is empty or holds only actions for other wizards.
		return result;
	}

	@Override
	public void addDependent(Dependent dependent) {
		m_dependents.add(dependent);
	}

	@Override
	public void removeDependent(Dependent dependent) {
		m_dependents.remove(dependent);
	}

	/**
	 * A change of the enabling condition is passed on to the dependents.
	 */
	@Override
	public void sourceChanged(ChangeSource source, Document doc, Context context, ChangeEvent event) {
		// Compares by identity, so only the compiled enabling expression triggers forwarding; any
		// other source, or null, is ignored.
		if (source != null && source == m_enable) {
			for (Dependent dependent : m_dependents) {
				// Dependents receive this node as the source, not the expression, so they can tell
				// which dialog changed.
				dependent.sourceChanged(this, doc, context, event);
			}
		}
	}

	@Override
	public boolean isRowDependent() {
		// Always false for the dialog as a whole, whatever its condition refers to.
		return false;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id);
	}

	/**
	 * A model action id, for the dialog shown in the given wizard or, without wizardId, anywhere.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "dialogWizardActionType")
	public static class WizardActionNode {

		/**
		 * Read directly by the outer class's selectActionId.
		 */
		@XmlAttribute(name = "id", required = true)
		private String m_actionId;

		/**
		 * When absent in the XML, the action is the fallback for any wizard.
		 */
		@XmlAttribute(name = "wizardId", required = false)
		private String m_wizardId;

		@Override
		public String toString() {
			return ToStringFormatter.format(this, "id", m_actionId, "wizardId", m_wizardId);
		}
	}
}
