package com.calbetra.model;

/**
 * A value breaks a constraint of its node or cannot be converted. The message key names the
 * problem text; the arguments fill it.
 */
public class ConstraintsException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String messageKey;
	private final Object[] arguments;

	public ConstraintsException(String messageKey, Object[] arguments) {
		super(messageKey);
		this.messageKey = messageKey;
		this.arguments = arguments;
	}

}
