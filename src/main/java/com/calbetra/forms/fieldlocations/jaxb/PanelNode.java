/*
 * Maps a panel element of the field locations XML onto a FieldLocation whose id comes from the
 * required id attribute and whose type is always PANEL, so PanelReferenceNode can find it by id in
 * the map.
 */
package com.calbetra.forms.fieldlocations.jaxb;

import com.calbetra.forms.fieldlocations.FieldLocation;
import com.calbetra.forms.fieldlocations.LocationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A panel: a group of fields that dialogs embed through panel references.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "panelLocationType")
public class PanelNode extends FieldLocation {

	/**
	 * Filled by JAXB through field access; the class has no setter for it.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@Override
	public String getId() {
		return m_id;
	}

	@Override
	public LocationType getType() {
		return LocationType.PANEL;
	}
}
