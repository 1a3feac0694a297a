/*
 * Adds the buttons of its dialog to the message code; ButtonSet declares YES_NO only.
 */
package com.calbetra.message.template;

/**
 * A message shown in a dialog together with the buttons the user answers with.
 */
public interface MessageTemplate extends Message {

	/**
	 * YES_NO asks for a decision, e.g. whether an action may continue.
	 */
	public enum ButtonSet {
		YES_NO
	}

	ButtonSet getButtonSet();
}
