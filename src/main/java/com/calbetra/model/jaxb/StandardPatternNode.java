/*
 * XML holder for a predefined pattern choice, plus an optional behavior to apply when a value
 * breaks it. StringNode compiles the chosen pattern during its build step.
 */
package com.calbetra.model.jaxb;

import com.calbetra.model.ConstraintsViolationBehavior;
import com.calbetra.model.nodes.TextValueNode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class StandardPatternNode 
{
	@XmlValue
	private TextValueNode.StandardPattern value;
	
	@XmlAttribute(name = "behaviorOnConstraintViolation", required=false) 
	private ConstraintsViolationBehavior m_behaviorOnConstraintViolation;

	public ConstraintsViolationBehavior getBehaviorOnConstraintsViolation()
	{
		return m_behaviorOnConstraintViolation;
	}

	public TextValueNode.StandardPattern getValue()
	{
		return value;
	}

	public void setValue(TextValueNode.StandardPattern value)
	{
		this.value = value;
	}
	
}
