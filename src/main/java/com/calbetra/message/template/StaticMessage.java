/*
 * Fixes a message code and a button set at construction. Neither can change afterwards, and null
 * arguments are stored as given.
 */
package com.calbetra.message.template;

import com.calbetra.format.ToStringFormatter;

/**
 * A message template whose text is fixed: a message code without parameters.
 */
public class StaticMessage implements MessageTemplate {

	private final String messageCode;
	private final ButtonSet buttonSet;

	public StaticMessage(String messageCode, ButtonSet buttonSet) {
		this.messageCode = messageCode;
		this.buttonSet = buttonSet;
	}

	@Override
	public String getMessageCode() {
		return messageCode;
	}

	@Override
	public ButtonSet getButtonSet() {
		return buttonSet;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "messageCode", messageCode, "buttonSet", buttonSet);
	}
}
