/*
 * Gives the wizard's states and action nodes a shared id, enable condition and owner. JAXB fills
 * the id, enable and defaultEnable, setWizard links the owner, buildDependencies compiles the
 * condition, and isEnabled then evaluates it against a document and context. Until
 * buildDependencies runs, the compiled condition is null, so every node counts as enabled.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.wizard.VisitableElement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Common part of the elements a wizard can move to (states and action nodes): the id, the
 * enabling condition and the owning wizard. setWizard registers the element in the wizard's
 * index, so the wizard must hand itself to every element before it is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractVisitableType")
public abstract class AbstractVisitableNode implements VisitableElement, AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlElement(name = "enable", required = false)
	private String m_enableAttr;

	/**
	 * Used when the enabling condition gives no value and the check is not strict.
	 */
	@XmlElement(name = "defaultEnable", required = false)
	private boolean m_defaultEnable = false;

	@XmlTransient
	private IExpression m_enable;

	@XmlTransient
	private WizardNode m_wizard;

	@Override
	public String getId() {
		return m_id;
	}

	@Override
	public void setWizard(WizardNode wizard) {
		m_wizard = wizard;
		wizard.registerNode(this);
	}

	public WizardNode getWizard() {
		return m_wizard;
	}

	/**
	 * The compiled enable element, or null when there is none (or it did not compile).
	 */
	public IExpression getEnablingCondition() {
		return m_enable;
	}

	@Override
	public void buildDependencies(WizardNode wizard, BuildContext context, ModelConfiguration model, ExpressionParser parser) {
		// Recompiles on each call and replaces any earlier condition.
		m_enable = ExpressionCompiler.compileExpression(model, parser, m_enableAttr);
	}

	@Override
	public boolean isEnabled(Document doc, Context context) {
		// The two-argument form is the non-strict check.
		return isEnabled(doc, context, false);
	}

	@Override
	public boolean isEnabled(Document doc, Context context, boolean strict) {
		return evaluateEnable(m_enable, m_defaultEnable, doc, context, strict);
	}

	/**
	 * The rule of the enable element, for states, action nodes and loops alike: without a
	 * condition the element is enabled. A condition that gives no value counts as disabled when
	 * strict, and as defaultEnable otherwise.
	 */
	static boolean evaluateEnable(IExpression enable, boolean defaultEnable, Document doc, Context context, boolean strict) {
		if (enable == null) {
			return true;
		}
		// Evaluated on each call; nothing is cached.
		Object b = enable.evaluate(doc, context);
		if (b == null) {
			// For example, with a condition giving null and defaultEnable true, the strict check
			// gives false and the non-strict one gives true.
			return !strict && defaultEnable;
		}
		// Only Boolean.TRUE enables; a non-null value of another type, such as the string true,
		// disables.
		return Boolean.TRUE.equals(b);
	}
}
