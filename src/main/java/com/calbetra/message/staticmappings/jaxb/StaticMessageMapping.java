package com.calbetra.message.staticmappings.jaxb;

import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The text of one id as a message key with fixed parameters:
 * {@code <messageMapping id="limit" textKey="limit.text"><param>5000</param></messageMapping>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "staticMessageMappingType")
public class StaticMessageMapping {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlAttribute(name = "textKey", required = true)
	private String m_textKey;

	@XmlElement(name = "param", type = String.class, required = false)
	private List<String> m_params = new ArrayList<String>();

	public String getId() {
		return m_id;
	}

	public String getTextKey() {
		return m_textKey;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "textKey", m_textKey);
	}
}
