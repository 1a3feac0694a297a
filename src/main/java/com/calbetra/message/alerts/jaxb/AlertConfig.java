/*
 * A JAXB-bound alert element with an id and ordered message children; buildDependencies passes the
 * model and the parser on to each message so that its params are compiled before use.
 */
package com.calbetra.message.alerts.jaxb;

import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.message.jaxb.Message;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * One alert: its id and the messages that make up its text, rendered one after the other.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "alertType")
public class AlertConfig {

	public String getId() {
		return m_id;
	}

	/**
	 * The parts of the alert text, in order.
	 */
	public List<Message> getMessages() {
		// Returns the field itself, not a copy, so changes made by a caller reach this alert.
		return m_messages;
	}

	public void buildDependencies(ModelConfiguration modelConfiguration, ExpressionParser parser) {
		// Every message compiles against the same model and parser.
		for (Message message : m_messages) {
			message.buildDependencies(modelConfiguration, parser);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "message", m_messages);
	}

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlElements({ @XmlElement(name = "message", type = Message.class) })
	private List<Message> m_messages = new ArrayList<Message>();
}
