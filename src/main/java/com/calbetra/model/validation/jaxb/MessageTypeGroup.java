/*
 * Adds the id of one rule group to the common mandatory message. This lets the unset values of
 * that group be reported under their own message code and alert.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The message under which the unset mandatory values of one rule group are reported together.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groupMessageType")
public class MessageTypeGroup extends MessageTypeMandatory {

	/**
	 * The group id, as given in the group attribute of the rules.
	 */
	public String getId() {
		return m_id;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "messageCode", getMessageCode(), "alertId", getAlertId());
	}

	@XmlAttribute(name = "id", required = true)
	private String m_id;
}
