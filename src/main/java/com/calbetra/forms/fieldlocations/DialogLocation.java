/*
 * Holds a dialog id, which serves through the superclass as the location key, together with an
 * immutable path of dialog ids that leads to it. Equality and hash code come from the id-based
 * key. Two instances for the same dialog are therefore equal even when their paths differ.
 */
package com.calbetra.forms.fieldlocations;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.fieldlocations.dialog.DialogKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog as the location of a field, with the dialogs the user opens to reach it. As a key it
 * names the dialog's location, and as a reference it points at the dialog.
 */
public class DialogLocation extends DialogKey implements LocationRef {

	private final List<String> m_dialogPath;

	/**
	 * A dialog reached directly.
	 */
	public DialogLocation(String dialogId) {
		super(dialogId);
		// A one-element path, in which the dialog is both the first and the last entry.
		m_dialogPath = Collections.singletonList(dialogId);
	}

	/**
	 * @param dialogPath
	 *            the dialog ids from the first dialog opened down to the dialog of the location,
	 *            which is the last one
	 */
	public DialogLocation(List<String> dialogPath) {
		// The list must not be empty, and its last id becomes the key. The copy keeps later
		// changes to the caller's list out of this path.
		super(dialogPath.get(dialogPath.size() - 1));
		m_dialogPath = Collections.unmodifiableList(new ArrayList<String>(dialogPath));
	}

	@Override
	public LocationType getType() {
		return LocationType.DIALOG;
	}

	/**
	 * The first dialog to open on the way to this one; the dialog itself when it is reached
	 * directly.
	 */
	public String getFirstDialogId() {
		return m_dialogPath.get(0);
	}

	/**
	 * The dialogs to open in turn, the first one first and this dialog last.
	 */
	public List<String> getDialogPath() {
		return m_dialogPath;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "dialogId", getDialogId(), "path", m_dialogPath);
	}
}
