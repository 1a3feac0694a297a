/*
 * A location key for dialogs, whose dialog id is the location id.
 */
package com.calbetra.forms.fieldlocations.dialog;

import com.calbetra.forms.fieldlocations.LocationKeys.LocationIdKey;

/**
 * The key of a dialog's location: the dialog id.
 */
public class DialogKey extends LocationIdKey {

	public DialogKey(String dialogId) {
		super(dialogId);
	}

	/**
	 * The same value as getLocationId, under the dialog name.
	 */
	public String getDialogId() {
		return getLocationId();
	}
}
