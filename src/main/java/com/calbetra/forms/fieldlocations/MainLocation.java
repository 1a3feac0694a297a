/*
 * Holds one main location read from XML attributes. The element id and view type are required,
 * while dialog, form and page are filled in as the type needs. Every getter returns the attribute
 * as read, or null when it was absent.
 */
package com.calbetra.forms.fieldlocations;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The main location of an item (a form page or a model element) in one view: for DIALOG the
 * dialog where it is filled in, for FORM the form page where it is printed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mainLocationType")
public class MainLocation implements FormFieldLocation {

	/**
	 * The form page id ("formId.pageId") or model id the location belongs to.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * JAXB maps the required attribute text to a LocationType constant.
	 */
	@XmlAttribute(name = "type", required = true)
	private LocationType m_type;

	/**
	 * Used for DIALOG locations. When it is null, FieldLocationsMap.getMainDialogLocation falls
	 * back to the first dialog that shows the element.
	 */
	@XmlAttribute(name = "dialog", required = false)
	private String m_dialogId;

	/**
	 * Form and page describe FORM locations and are exposed through FormFieldLocation.
	 */
	@XmlAttribute(name = "form", required = false)
	private String m_formId;

	@XmlAttribute(name = "page", required = false)
	private String m_pageId;

	public String getId() {
		return m_id;
	}

	@Override
	public LocationType getType() {
		return m_type;
	}

	@Override
	public String getDialogId() {
		return m_dialogId;
	}

	@Override
	public String getFormId() {
		return m_formId;
	}

	@Override
	public String getPageId() {
		return m_pageId;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "type", m_type, "dialog", m_dialogId, "form", m_formId,
				"page", m_pageId);
	}
}
