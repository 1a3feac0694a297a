/*
 * Adds the lookup id to the inherited message; the text key, the params and their compilation come
 * from Message.
 */
package com.calbetra.message.dynamicmappings.jaxb;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.message.jaxb.Message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The text of one id: a configured message (a message key whose params are expressions evaluated
 * against the document) under the id it is looked up by, for example
 * {@code <messageMapping id="income" textKey="income.label"><param>year</param></messageMapping>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dynamicMessageMappingType")
public class DynamicMessageMapping extends Message {

	/**
	 * The key that DynamicMessageMappings indexes this mapping under.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_id;

	public String getId() {
		return m_id;
	}

	@Override
	public String toString() {
		// Only the id and the text key are printed; the params are left out.
		return ToStringFormatter.format(this, "id", m_id, "textKey", getTextKey());
	}
}
