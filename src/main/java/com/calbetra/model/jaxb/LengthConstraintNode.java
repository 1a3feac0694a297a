/*
 * Holds one length limit taken from the element's text, with an optional attribute that chooses
 * the violation behavior; both are returned as read, null when absent.
 */
package com.calbetra.model.jaxb;

import com.calbetra.model.ConstraintsViolationBehavior;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A minimum or maximum length of a text node. The element's text is the length; the optional
 * attribute says how a violation is handled (null leaves it to the node's default).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "lengthConstraintType")
public class LengthConstraintNode
{
	@XmlValue
	private Integer m_value;

	@XmlAttribute(name = "behaviorOnConstraintViolation", required = false)
	private ConstraintsViolationBehavior m_behaviorOnConstraintViolation;

	public Integer getValue()
	{
		return m_value;
	}

	/**
	 * The only setter; the violation behavior can be set only from the XML.
	 */
	public void setValue(Integer value)
	{
		m_value = value;
	}

	public ConstraintsViolationBehavior getBehaviorOnConstraintsViolation()
	{
		return m_behaviorOnConstraintViolation;
	}
}
