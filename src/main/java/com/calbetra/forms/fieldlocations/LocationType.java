/*
 * The three kinds of location a LocationRef can report.
 */
package com.calbetra.forms.fieldlocations;

/**
 * The kinds of places where fields are shown: a dialog, a page of a printed form, or a panel
 * (a part that several dialogs embed).
 */
public enum LocationType {
	DIALOG,
	FORM,
	PANEL
}
