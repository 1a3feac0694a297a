/*
 * A form page location read from a page element, with a required form id and an optional page id.
 * Its id is built by PageLocator from the two, so a locator for the same form and page yields the
 * same key. Its type is always FORM.
 */
package com.calbetra.forms.fieldlocations.jaxb;

import com.calbetra.forms.fieldlocations.FieldLocation;
import com.calbetra.forms.fieldlocations.FormFieldLocation;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.forms.fieldlocations.locators.PageLocator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A page of a printed form with the fields printed on it. A PageLocator of the same form and
 * page finds it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pageLocationType")
public class PageNode extends FieldLocation implements FormFieldLocation {

	@XmlAttribute(name = "form", required = true)
	private String m_formId;

	@XmlAttribute(name = "page", required = false)
	private String m_pageId;

	@Override
	public String getId() {
		// The id is computed on each call, and the page id passed is null when the attribute is
		// absent.
		return PageLocator.pageLocationId(m_formId, m_pageId);
	}

	@Override
	public LocationType getType() {
		// The dialog id stays null from the base class, as for every non-dialog location.
		return LocationType.FORM;
	}

	@Override
	public String getFormId() {
		return m_formId;
	}

	@Override
	public String getPageId() {
		return m_pageId;
	}
}
