package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;

/**
 * A node that may hold content, that is data a user entered or that was computed for it.
 */
public interface ContentNode extends ModelNode {

	/**
	 * @return true if the node has content in the context and its content is not to be ignored
	 */
	boolean hasContent(Document document, Context context) throws GroupException;

	/**
	 * @return true if the content of the node, or of one of its parents, is to be ignored in the
	 *         context
	 */
	boolean mustIgnoreContent(Document document, Context context) throws GroupException;
}
