/*
 * Binds a pattern element: its text becomes m_value and the optional attribute becomes the
 * violation behavior, both read through plain getters.
 */
package com.calbetra.model.jaxb;

import com.calbetra.model.ConstraintsViolationBehavior;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The free pattern of a string node. The element's text is the regular expression the whole value
 * must match; its groups, joined, give the stored value. The optional attribute says how a
 * mismatch is handled (null leaves it to the node's default).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patternType")
public class PatternNode
{
	/**
	 * The regular expression itself, as written in the element.
	 */
	@XmlValue
	private String m_value;

	@XmlAttribute(name = "behaviorOnConstraintViolation", required = false)
	private ConstraintsViolationBehavior m_behaviorOnConstraintViolation;

	public String getValue()
	{
		return m_value;
	}

	public ConstraintsViolationBehavior getBehaviorOnConstraintsViolation()
	{
		// Null when the attribute is absent.
		return m_behaviorOnConstraintViolation;
	}
}
