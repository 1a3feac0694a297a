/*
 * Binds a page element of a form: the required id, an optional enable expression and an optional
 * pageSequence child that makes the page repeat. buildDependencies compiles the enable text once,
 * and isEnabled evaluates that compiled expression for each document and context. The condition
 * therefore has no effect until buildDependencies has run.
 */
package com.calbetra.forms.forms.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A page of a form: its enabling condition and, for a repeated page, its page sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "formPageType")
public class FormPageNode {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlElement(name = "enable", required = false)
	private String m_enableAttr;

	/**
	 * Null when the element has no pageSequence child, which is how FormNode decides to print the
	 * page once.
	 */
	@XmlElement(name = "pageSequence", required = false)
	private FormPageSequenceNode m_pageSequence;

	/**
	 * Null before buildDependencies and when the page has no condition.
	 */
	@XmlTransient
	private IExpression m_enable;

	public String getId() {
		return m_id;
	}

	/**
	 * Null for a page printed once.
	 */
	public FormPageSequenceNode getPageSequence() {
		return m_pageSequence;
	}

	public void buildDependencies(ModelConfiguration model, ExpressionParser parser) {
		m_enable = ExpressionCompiler.compileExpressionChecked(model, parser, m_enableAttr, true);
	}

	/**
	 * Enabled without a condition, otherwise only when the condition gives TRUE.
	 */
	public boolean isEnabled(Document document, Context context) {
		// Only this page's own condition is checked here; FormsConfiguration.isPageEnabled
		// combines it with the form's condition.
		return m_enable == null || Boolean.TRUE.equals(m_enable.evaluate(document, context));
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id);
	}
}
