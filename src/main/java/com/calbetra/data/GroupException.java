package com.calbetra.data;

/**
 * Checked exception thrown by {@link Document#getGroup(Context)} when no
 * group exists for a context.
 */
public class GroupException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable across changes to the class.
	 */
	private static final long serialVersionUID = -1253571700246789287L;

	public GroupException() {
		super();
	}

	public GroupException(String message) {
		super(message);
	}

	public GroupException(Throwable cause) {
		super(cause);
	}

	public GroupException(String message, Throwable cause) {
		super(message, cause);
	}

}
