package com.calbetra.expression;

/**
 * Signals an illegal reference.
 *
 *
 */
public class IllegalReferenceException extends Exception {

	/**
	 * A fixed value keeps serialized instances compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 3300978914295749636L;

	/**
	 * @param message the message describing the exceptional condition.
	 */
	public IllegalReferenceException(String message) {
		super(message);
	}
}
