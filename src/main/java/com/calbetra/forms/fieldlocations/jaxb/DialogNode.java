/*
 * Dialog location read from a dialog element. Its id attribute is both the location id and the
 * dialog id, and its type is always DIALOG.
 */
package com.calbetra.forms.fieldlocations.jaxb;

import com.calbetra.forms.fieldlocations.FieldLocation;
import com.calbetra.forms.fieldlocations.LocationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A dialog of the field locations map; its id is the dialog id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dialogLocationType")
public class DialogNode extends FieldLocation {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@Override
	public String getId() {
		return m_id;
	}

	@Override
	public LocationType getType() {
		return LocationType.DIALOG;
	}

	@Override
	public String getDialogId() {
		// Overrides the base class's null, returning the same id that keys this location in the
		// map.
		return m_id;
	}
}
