/*
 * Reports a context that misses a node's data group, naming the node when one is given.
 */
package com.calbetra.model;

import com.calbetra.data.Context;

/**
 * A context does not address a data group of a node: it lacks attributes or has too many, or the
 * group it names does not exist.
 */
public class ContextException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContextException() {
		super();
	}

	/**
	 * @param nodeId
	 *            the node that was addressed
	 * @param context
	 *            the context that does not fit it
	 */
	public ContextException(String nodeId, Context context) {
		// For node "income" the message ends with "of node 'income'".
		super("context " + context + " does not address a data group of node '" + nodeId + "'");
	}
}
