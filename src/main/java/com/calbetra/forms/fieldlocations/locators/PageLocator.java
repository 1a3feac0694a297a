/*
 * Builds a LocationIdKey for a form page by joining the form and page ids, so page lookups use the
 * same id string as the page entries of the map.
 */
package com.calbetra.forms.fieldlocations.locators;

import com.calbetra.forms.fieldlocations.LocationKeys.LocationIdKey;

/**
 * The key of a form page's location. Its id is "formId.pageId", for example "f1.p2", or the form
 * id alone without a page.
 */
public class PageLocator extends LocationIdKey {

	public PageLocator(String formId, String pageId) {
		super(pageLocationId(formId, pageId));
	}

	/**
	 * The location id of a form page, shared with the page entries of the field locations map.
	 */
	public static String pageLocationId(String formId, String pageId) {
		// A null page id gives the form id alone: ("tax", "p1") yields "tax.p1", while ("tax",
		// null) yields "tax".
		return pageId != null ? formId + "." + pageId : formId;
	}
}
