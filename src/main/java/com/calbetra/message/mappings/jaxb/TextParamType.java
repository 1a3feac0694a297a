/*
 * Holds one text param as parsed from XML, plus the expression Message compiles for it. Reads go
 * through getType and getValue, which normalise the raw fields.
 */
package com.calbetra.message.mappings.jaxb;

import com.calbetra.expression.IExpression;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A parameter of a message text: {@code <textParam type="dynamic">income</textParam>}. Without a
 * type the parameter is static.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textParamType")
public class TextParamType {

	@XmlAttribute(name = "type", required = false)
	private ParamType m_type;

	@XmlValue
	private String m_value;

	/**
	 * The compiled value of a dynamic parameter, set by Message.buildDependencies.
	 */
	@XmlTransient
	private IExpression m_expression;

	public ParamType getType() {
		return m_type != null ? m_type : ParamType.STATIC;
	}

	public String getValue() {
		// Trimmed so that whitespace around the element text does not reach the expression
		// compiler.
		return m_value != null ? m_value.trim() : null;
	}

	public IExpression getExpression() {
		return m_expression;
	}

	/**
	 * Package-private: only classes of this package store the compiled expression.
	 */
	void setExpression(IExpression expression) {
		m_expression = expression;
	}

	@Override
	public String toString() {
		return getType() + ":" + getValue();
	}
}
