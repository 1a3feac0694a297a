/*
 * Binds a restrictedToEnum element into a Boolean flag and an optional violation behavior, read
 * through plain getters.
 */
package com.calbetra.model.jaxb;

import com.calbetra.model.ConstraintsViolationBehavior;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Whether a string node with an enumeration or source table accepts only the values of its
 * entries. The element's text is true or false; the optional attribute says how a value outside
 * the entries is handled (null leaves it to the node's default).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "restrictedToEnumType")
public class RestrictedToEnumNode
{
	/**
	 * Boxed, so getValue hands back a Boolean that may be null rather than a primitive.
	 */
	@XmlValue
	private Boolean m_value;

	/**
	 * Set only by JAXB; nothing in this class changes it after binding.
	 */
	@XmlAttribute(name = "behaviorOnConstraintViolation", required = false)
	private ConstraintsViolationBehavior m_behaviorOnConstraintViolation;

	public Boolean getValue()
	{
		return m_value;
	}

	public ConstraintsViolationBehavior getBehaviorOnConstraintsViolation()
	{
		// Null when the attribute is absent.
		return m_behaviorOnConstraintViolation;
	}
}
