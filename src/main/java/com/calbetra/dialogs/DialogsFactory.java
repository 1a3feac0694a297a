/*
 * The contract the dialogs code uses to record dialog state in a document. DialogRegistry
 * implements it by storing values in the document and notifying listeners added through
 * addPropertyListener.
 */
package com.calbetra.dialogs;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.event.ChangeEvent;

/**
 * Keeps the per-document properties of the dialogs of a version and tells the registered
 * listeners when one changes.
 */
public interface DialogsFactory {

	public void addPropertyListener(DialogPropertyListener listener);

	/**
	 * Stores whether the dialog's input is complete in the given context.
	 */
	public void setDialogComplete(Document doc, Context context, String dialogId, boolean complete, ChangeEvent event);
}
