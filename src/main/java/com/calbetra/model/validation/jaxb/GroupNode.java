/*
 * JAXB binding for a single group reference inside a groupSequence element, holding only its
 * required id attribute and a toString that shows it.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groupType")
public class GroupNode {

	public String getId() {
		return m_id;
	}

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id);
	}

}
