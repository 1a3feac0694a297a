/*
 * JAXB binding for the groups element of the rules configuration, read by DocumentRules to check
 * configured group ids and to build validation results. It holds no logic beyond accessors and a
 * toString that lists both parts.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.format.ToStringFormatter;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the mandatory message and the messages configured per group.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groups")
public class AggregatedMessagesPool {
	public MessageTypeMandatory getMandatoryMessage() {
		return m_mandatoryMessage;
	}

	/**
	 * The list field has no initializer, so this can be null; DocumentRules checks for null before
	 * iterating.
	 */
	public List<MessageTypeGroup> getMessageTypeGroup() {
		return m_messageTypeGroup;
	}

	/**
	 * Mandatory message
	 */
	@XmlElement(name = "mandatory", type = MessageTypeMandatory.class)
	private MessageTypeMandatory m_mandatoryMessage;

	/**
	 * Messages for each group
	 */
	@XmlElements({ @XmlElement(name = "group", type = MessageTypeGroup.class) })
	private List<MessageTypeGroup> m_messageTypeGroup;

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "mandatory", getMandatoryMessage(), "other", getMessageTypeGroup());
	}
}
