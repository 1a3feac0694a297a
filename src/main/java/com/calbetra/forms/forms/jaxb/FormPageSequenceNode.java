/*
 * Binds the pageSequence element, which carries only the master table id; FormNode resolves that
 * id in the model and emits one page descriptor per table entry, and nothing in this class reads
 * the table itself.
 */
package com.calbetra.forms.forms.jaxb;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Makes a page repeat: it is printed once per row of the master table, and its title gets the
 * row number.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "formPageSequenceType")
public class FormPageSequenceNode {

	@XmlAttribute(name = "masterTableId", required = true)
	private String m_masterTableId;

	public String getMasterTableId() {
		return m_masterTableId;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "masterTableId", m_masterTableId);
	}
}
