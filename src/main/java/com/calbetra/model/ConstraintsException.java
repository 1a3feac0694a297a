/*
 * Carries a constraint failure from the check that found it to the node that decides what to do.
 * Every constructor funnels into the key-and-arguments one, which also makes the key the
 * exception's message; the others add a Type, a message code or both. After construction only the
 * adjustment and suppression state changes. setAdjustedValue and discard toggle the replacement,
 * and setSuppressed marks the problem as hidden.
 */
package com.calbetra.model;

/**
 * A value breaks a constraint of its node or cannot be converted. The message key names the
 * problem text; the arguments fill it.
 * <p>
 * A constraint may propose a replacement for the rejected value (a truncated text, the bound of a
 * range): the exception is then adjustable and the node may apply that value instead, depending on
 * its {@link ConstraintsViolationBehavior}. A suppressed exception is not to be shown to the user.
 */
public class ConstraintsException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The kind of constraint that was broken.
	 */
	public enum Type {
		/** The value does not match the pattern (or check digit) of the node. */
		PATTERN,
		/** The value is not an entry of the node's enumeration. */
		ENUMERATION,
		/** The value is already used by another entry (dictionary keys). */
		UNIQUENESS,
		/** The value is shorter than the minimum length. */
		TOO_SHORT,
		/** The value is longer than the maximum length. */
		TOO_LONG,
		/** The value is below the minimum. */
		TOO_SMALL,
		/** The value is above the maximum. */
		TOO_LARGE,
		/** The value cannot be read as a number. */
		NOT_A_NUMBER
	}

	private final String messageKey;
	/**
	 * Kept and returned by getArgs as the same array, not a copy.
	 */
	private final Object[] arguments;

	/** The kind of the violation, or null when not known. */
	private Type type;

	/**
	 * The message code a validator registered for the problem, or null. When the key differs from
	 * it, the validator was configured to report the problem under another id: an alert.
	 */
	private String messageCode;

	/**
	 * Meaningful only while adjustable is true; the separate flag tells a null replacement apart
	 * from no replacement.
	 */
	private Object adjustedValue;
	private boolean adjustable;
	private boolean suppressed;

	public ConstraintsException(String messageKey, Object[] arguments) {
		// getMessage therefore returns the key, or the error code.
		super(messageKey);
		this.messageKey = messageKey;
		this.arguments = arguments;
	}

	/**
	 * @param messageKey
	 *            the key of the problem text
	 * @param type
	 *            the kind of the violation
	 * @param arguments
	 *            the arguments of the text
	 */
	public ConstraintsException(String messageKey, Type type, Object[] arguments) {
		this(messageKey, arguments);
		this.type = type;
	}

	/**
	 * Used by validators, which report a problem under an error code: the message code they
	 * registered for it, or the id their params configure for it instead.
	 *
	 * @param errorCode
	 *            the id under which the problem is reported
	 * @param messageCode
	 *            the message code registered for the problem
	 * @param arguments
	 *            the arguments of the text
	 */
	public ConstraintsException(String errorCode, String messageCode, Object[] arguments) {
		// The error code takes the message key's place, so getAlertId and getMessage return it.
		this(errorCode, arguments);
		this.messageCode = messageCode;
	}

	public ConstraintsException(String errorCode, Type type, String messageCode, Object[] arguments) {
		this(errorCode, type, arguments);
		this.messageCode = messageCode;
	}

	/**
	 * @return the arguments of the problem text
	 */
	public Object[] getArgs() {
		return arguments;
	}

	/**
	 * @return true if the problem is reported through an alert: a validator was configured to
	 *         report it under another id than its message code
	 */
	public boolean hasAlert() {
		// Example: error code "limit.alert" with message code "limit.max" gives true. Equal codes
		// give false, and so does any exception built without a message code.
		return messageCode != null && !messageCode.equals(messageKey);
	}

	/**
	 * @return the id under which the problem is shown: the alert id, or else the message key
	 */
	public String getAlertId() {
		return messageKey;
	}

	/**
	 * @return a short description of the violation, for logs
	 */
	public String getReason() {
		// Example: TOO_LONG with key "text.length" gives "TOO_LONG (text.length)"; without a type
		// it gives only the key.
		return type != null ? type + " (" + messageKey + ")" : messageKey;
	}

	/**
	 * Sets the value to apply instead of the rejected one, which makes the exception adjustable.
	 * Null is a valid replacement: it clears the value.
	 */
	public void setAdjustedValue(Object adjustedValue) {
		this.adjustedValue = adjustedValue;
		// The flag is set here rather than derived from the value, which is what lets a null
		// replacement count.
		this.adjustable = true;
	}

	/**
	 * @return the value to apply instead of the rejected one
	 */
	public Object getAdjustedValue() {
		return adjustedValue;
	}

	/**
	 * @return true if a replacement value was set
	 */
	public boolean isAdjustable() {
		return adjustable;
	}

	/**
	 * Drops the replacement value: the rejected value is not replaced by anything.
	 */
	public void discard() {
		adjustedValue = null;
		// Both are reset, so isAdjustable is false again; the suppressed flag is left as it was.
		adjustable = false;
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	/**
	 * @return true if the problem is not to be shown to the user
	 */
	public boolean isSuppressed() {
		return suppressed;
	}
}
