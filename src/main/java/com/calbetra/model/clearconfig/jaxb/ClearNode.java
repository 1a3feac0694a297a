/*
 * Binds one node element of a clear group to the id of the model node it names.
 */
package com.calbetra.model.clearconfig.jaxb;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A model node to clear, by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clearNodeType")
public class ClearNode {

	public String getId() {
		return m_id;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id);
	}

	/**
	 * Required by the schema; ClearConfig.buildDependencies checks the id against the model.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_id;
}
