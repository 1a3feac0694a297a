/*
 * Gives the linked dialog's id and an optional table id for links repeated per row.
 */
package com.calbetra.forms.fieldlocations;

/**
 * A link from a location to a dialog opened from it. With a table id, the dialog is opened once
 * per row of that table.
 */
public interface LocationLink {

	/**
	 * The id of the linked dialog.
	 */
	String getId();

	String getTableId();
}
