/*
 * Only wraps a cause; Throwable then takes the cause's toString as the message.
 */
package com.calbetra.model;

/**
 * The data element found for a node is not of the kind the node stores its state in, or could not
 * be read.
 */
public class ContainerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContainerException(Throwable cause) {
		super(cause);
	}
}
