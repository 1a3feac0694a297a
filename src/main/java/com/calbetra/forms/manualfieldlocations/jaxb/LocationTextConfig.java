/*
 * Binds a locationText element and decides, through matches, whether it applies to a lookup;
 * ManualFieldLocationsMap walks its texts in order and takes the first that matches, so the absent
 * optional attributes act as wildcards.
 */
package com.calbetra.forms.manualfieldlocations.jaxb;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.fieldlocations.LocationPurpose;
import com.calbetra.forms.fieldlocations.LocationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A hand-written location text: the message key used instead of the generated title when the
 * location of an item (a form page or a note) is described in a view. The field and the purpose
 * are optional; without them the text holds for every field and every purpose.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locationTextType")
public class LocationTextConfig {

	@XmlAttribute(name = "type", required = true)
	private LocationType m_type;

	/**
	 * The form page id ("formId.pageId") or note id described.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlAttribute(name = "field", required = false)
	private String m_fieldId;

	@XmlAttribute(name = "purpose", required = false)
	private LocationPurpose m_purpose;

	/**
	 * Key in the messages bundle; the generated location title is its argument {0}.
	 */
	@XmlAttribute(name = "textKey", required = true)
	private String m_textKey;

	public String getTextKey() {
		return m_textKey;
	}

	/**
	 * Type and id must be equal; a field or purpose given here must be equal too.
	 */
	public boolean matches(LocationType type, String id, String fieldId, LocationPurpose purpose) {
		// Field and purpose are one-sided wildcards: a text for DIALOG n1 without field or purpose
		// matches (DIALOG, n1, any field, any purpose), but one with field f matches only a lookup
		// for f and never a lookup with a null field id.
		return m_type == type && m_id != null && m_id.equals(id)
				&& (m_fieldId == null || m_fieldId.equals(fieldId))
				&& (m_purpose == null || m_purpose == purpose);
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "type", m_type, "id", m_id, "field", m_fieldId, "purpose", m_purpose,
				"textKey", m_textKey);
	}
}
