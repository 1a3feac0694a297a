/*
 * A location on a printed form page, named by form and page id.
 */
package com.calbetra.forms.fieldlocations;

/**
 * A location on a page of a printed form (type FORM).
 */
public interface FormFieldLocation extends LocationRef {

	String getFormId();

	String getPageId();
}
