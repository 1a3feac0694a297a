/*
 * Read from the rules' XML through JAXB field access: a message code and an optional alert id,
 * exposed only through getters. XmlSeeAlso makes JAXB aware of the MessageTypeGroup subclass when
 * it binds this type.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The message under which the unset mandatory values of a validation result are reported
 * together, instead of one message each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mandatoryMessageType")
@XmlSeeAlso(value = { MessageTypeGroup.class })
public class MessageTypeMandatory {

	public String getMessageCode() {
		return m_messageCode;
	}

	/**
	 * Null when the message is not shown as an alert.
	 */
	public String getAlertId() {
		return m_alertId;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "messageCode", m_messageCode, "alertId", m_alertId);
	}

	// The key of the message text; the schema marks it as required.
	@XmlAttribute(name = "messageCode", required = true)
	private String m_messageCode;

	@XmlAttribute(name = "alertId", required = false)
	private String m_alertId;
}
