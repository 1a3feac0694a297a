/*
 * Maps an id straight to a bundle key read from XML attributes. StaticMessageMappings indexes it
 * by getId and reports it when getTextKey is null.
 */
package com.calbetra.message.staticmappings.jaxb;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The text of one id as a message key: {@code <messageMapping id="limit" textKey="limit.text"/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "staticMessageMappingType")
public class StaticMessageMapping {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * Marked required in the schema, yet it may still be null after unmarshalling, which
	 * buildDependencies reports.
	 */
	@XmlAttribute(name = "textKey", required = true)
	private String m_textKey;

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
