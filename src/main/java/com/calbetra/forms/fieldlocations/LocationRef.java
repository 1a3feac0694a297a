/*
 * Common view of anything that names a place: its type and, for dialogs only, the dialog id.
 */
package com.calbetra.forms.fieldlocations;

/**
 * Points at a place where something is shown: a dialog (getDialogId) or, for FORM, a page of a
 * form (see FormFieldLocation).
 */
public interface LocationRef {

	LocationType getType();

	/**
	 * The dialog of a DIALOG location; null for other types.
	 */
	String getDialogId();
}
