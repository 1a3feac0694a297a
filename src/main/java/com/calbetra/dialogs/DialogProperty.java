/*
 * Names the boolean properties kept per dialog and builds the storage key of each by putting the
 * dialog id into the constant's format string.
 */
package com.calbetra.dialogs;

/**
 * The per-document properties of a dialog that the dialogs factory keeps and reports to its
 * listeners. Each is stored under its format applied to the dialog id. Example:
 * IS_COMPLETE.format("d1") gives "d1_dialogIsComplete".
 */
public enum DialogProperty {
	IS_VISITED("%s_dialogIsVisited"),
	IS_COMPLETE("%s_dialogIsComplete");

	private final String formatString;

	DialogProperty(String formatString) {
		this.formatString = formatString;
	}

	/**
	 * A null id gives "null_dialogIsVisited", because String.format prints null as text.
	 */
	public String format(String dialogId) {
		return String.format(this.formatString, dialogId);
	}
}
