/*
 * Identifies a message only by its code; MessageTemplate adds dialog buttons.
 */
package com.calbetra.message.template;

/**
 * A message to show to the user, by the key of its text in the message bundle.
 */
public interface Message {

	String getMessageCode();
}
