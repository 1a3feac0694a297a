/*
 * Holds one wizard transition read from XML: the target element id, an optional condition and a
 * list of forward actions. buildDependencies must run before isActive or performForwardActions,
 * because it compiles the condition into m_condition and stores the model the actions run against.
 * Until then m_condition is null, so the transition counts as active. As a WizardGraph it always
 * yields itself as its only candidate, whatever source state is asked about.
 */
package com.calbetra.wizard.jaxb;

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
import com.calbetra.wizard.WizardGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * One transition to the wizard element whose id it carries (a state, a loop or an action node),
 * taken when its condition holds. Its forward actions run when the transition is taken forwards.
 * Placed in a state it is the state's own transition, so it answers for any source state id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nextStateType")
public class NextStateNode implements WizardGraph, AdapterBase {

	/**
	 * Id of the target element.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * Raw condition text from XML; only its compiled form, m_condition, is ever evaluated.
	 */
	@XmlElement(name = "condition", required = false)
	private String m_conditionAttr;

	@XmlTransient
	private IExpression m_condition;

	@XmlElements(@XmlElement(name = "forwardAction", type = ActionConfig.class))
	private List<ActionConfig> m_forwardActions = new ArrayList<ActionConfig>();

	/**
	 * Model kept from buildDependencies and handed to every forward action in
	 * performForwardActions; null before the build.
	 */
	@XmlTransient
	private ModelConfiguration m_model;

	public String getId() {
		return m_id;
	}

	@Override
	public void buildDependencies(WizardNode wizard, BuildContext context, ModelConfiguration model, ExpressionParser parser) {
		m_model = model;
		// An unknown target is only logged and the build goes on, so the transition stays in place
		// pointing at an id the wizard cannot resolve.
		if (wizard.getNode(m_id) == null) {
			getLogger().error("wizard '{}' has a transition to '{}', which is not an element of the wizard", wizard.getId(), m_id);
		}
		m_condition = ExpressionCompiler.compileExpression(model, parser, m_conditionAttr);
		// Each forward action compiles its own dependencies against the same model and parser.
		for (ActionConfig action : m_forwardActions) {
			action.buildDependencies(context, model, parser);
		}
	}

	/**
	 * Active without a condition, otherwise only when the condition gives TRUE.
	 */
	public boolean isActive(Document doc, Context context) {
		// Anything other than Boolean.TRUE, including a null or non-boolean result, makes the
		// transition inactive.
		return m_condition == null || Boolean.TRUE.equals(m_condition.evaluate(doc, context));
	}

	/**
	 * Runs the active forward actions in document order.
	 */
	public void performForwardActions(Document doc, Context context, ChangeEvent changes, Locale locale) {
		for (ActionConfig action : m_forwardActions) {
			// Each action is checked on its own, so an inactive action is skipped while later ones
			// still run.
			if (action.isActive(doc, context)) {
				action.executeAction(m_model, doc, context, changes, locale);
			}
		}
	}

	@Override
	public Collection<NextStateNode> getNextStates(String stateId) {
		// A single transition ignores the source state id, unlike NextStatesList, which positions
		// itself by that id.
		return getNextStates();
	}

	@Override
	public Collection<NextStateNode> getNextStates() {
		// An immutable one-element list, so callers cannot add candidates to it.
		return Collections.singletonList(this);
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "condition", m_conditionAttr);
	}
}
