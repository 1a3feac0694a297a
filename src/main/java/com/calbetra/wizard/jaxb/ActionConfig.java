/*
 * Binds one action reference of a wizard or state. JAXB gives the action id and an optional
 * condition text. buildDependencies compiles the condition, resolves the id against the version's
 * model action registry and keeps the model for later. isActive then decides whether the action
 * applies, and executeAction runs it, logging failures rather than rethrowing them.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.action.ActionRegistry;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.action.IModelAction;
import com.calbetra.model.action.ModelActionDescriptor;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A model action run by a wizard or a state at a given moment (resume, cancel, suspend, force
 * close, before a transition, along a transition), under an optional condition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "actionConfigType")
public class ActionConfig implements AdapterBase {

	/**
	 * Id of the model action in action-model-mappings.xml.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlElement(name = "condition", required = false)
	private String m_conditionAttr;

	@XmlTransient
	private IExpression m_condition;

	@XmlTransient
	private IModelAction m_action;

	@XmlTransient
	private ModelConfiguration m_model;

	public String getId() {
		return m_id;
	}

	/**
	 * The model action resolved in buildDependencies; null when it was not found.
	 */
	public IModelAction getAction() {
		return m_action;
	}

	public IExpression getCondition() {
		return m_condition;
	}

	public void buildDependencies(BuildContext context, ModelConfiguration model, ExpressionParser parser) {
		m_condition = ExpressionCompiler.compileExpression(model, parser, m_conditionAttr);
		// Kept for isActive, which builds a ModelActionDescriptor with it; executeAction uses the
		// model it is passed instead.
		m_model = model;
		ActionRegistry<IModelAction> registry = context.getModelActionRegistry();
		// Without a registry the action stays unresolved and the error below is logged.
		if (registry != null) {
			m_action = registry.getAction(m_id);
		}
		if (m_action == null) {
			getLogger().error("wizard action references model action '{}', but no such action can be found in version {}",
					m_id, context.getVersion());
		}
	}

	/**
	 * Active when the condition, if any, gives TRUE and the model action itself is enabled, as the
	 * descriptor handed back for suspend reports it. Without a model action only the condition
	 * counts.
	 */
	public boolean isActive(Document doc, Context context) {
		if (m_action != null) {
			// With an action, the condition goes to the descriptor rather than being evaluated
			// here, and the result is whatever the descriptor's isEnabled gives.
			return new ModelActionDescriptor(m_action, m_condition, m_model, doc, context).isEnabled();
		}
		// Without an action, a missing condition counts as active; otherwise only a Boolean.TRUE
		// result does.
		return m_condition == null || Boolean.TRUE.equals(m_condition.evaluate(doc, context));
	}

	/**
	 * Runs the action. A missing action or a failing one is logged; the wizard goes on.
	 */
	public void executeAction(ModelConfiguration model, Document doc, Context context, ChangeEvent event, Locale locale) {
		// executeAction does not evaluate the condition itself, so the caller decides whether the
		// action applies.
		if (m_action == null) {
			getLogger().error("action '{}' was not found", m_id);
			return;
		}
		try {
			m_action.execute(model, doc, context, event, locale);
		} catch (Exception e) {
			getLogger().error("error executing action '{}' at context {}", m_id, context, e);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "condition", m_conditionAttr);
	}
}
