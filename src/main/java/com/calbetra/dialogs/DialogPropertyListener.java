package com.calbetra.dialogs;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.event.ChangeEvent;

/**
 * Told by the dialogs factory when a property of a dialog changes value in a document.
 */
public interface DialogPropertyListener {

	/**
	 * Called after the new value has been stored, only when it differs from the old one.
	 */
	public void onDialogPropertyChanged(Document doc, Context context, String dialogId, DialogProperty property,
			Object oldValue, Object newValue, ChangeEvent event);
}
