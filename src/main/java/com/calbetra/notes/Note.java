/*
 * Names a note by its id and by the model node whose value stores its text.
 */
package com.calbetra.notes;

/**
 * A note the user can write: its text is the value of a model node, in every context of that
 * node (once, or once per row of the table holding it).
 */
public interface Note {

	String getId();

	/**
	 * The model node that holds the note's text.
	 */
	String getModelId();
}
