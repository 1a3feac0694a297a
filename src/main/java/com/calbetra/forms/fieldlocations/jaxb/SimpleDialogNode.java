/*
 * Binds a dialog link element to a LocationLink holding two attributes: the required id names the
 * dialog, and the optional tableId, null when the attribute is absent, names the table whose
 * entries each get their own dialog. The class keeps no other state and only reports what the XML
 * gave.
 */
package com.calbetra.forms.fieldlocations.jaxb;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.fieldlocations.LocationLink;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A dialog opened from a location, once per entry of the table when a table id is given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dialogLinkType")
public class SimpleDialogNode implements LocationLink {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlAttribute(name = "tableId", required = false)
	private String m_tableId;

	/**
	 * The id of the dialog opened.
	 */
	@Override
	public String getId() {
		return m_id;
	}

	@Override
	public String getTableId() {
		return m_tableId;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "tableId", m_tableId);
	}
}
