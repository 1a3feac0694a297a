/*
 * Checked exception raised when a value or key cannot be converted in strict mode, or when a map
 * key is null. Its four constructors mirror those of Exception.
 */
package com.calbetra.data.container;

public class ContainerConstraintsException extends Exception {
	private static final long serialVersionUID = -4565901288716109769L;

	public ContainerConstraintsException() {
		super();
	}
	
	public ContainerConstraintsException(final String message) {
		super(message);
	}
	
	public ContainerConstraintsException(final Throwable cause) {
		super(cause);
	}
	
	public ContainerConstraintsException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
