/*
 * Immutable pair of a page id and the Context it is printed in, built by
 * FormNode.getPageDescriptors; a repeated page yields several descriptors with the same page id
 * and different row contexts.
 */
package com.calbetra.forms.forms;

import com.calbetra.data.Context;
import com.calbetra.format.ToStringFormatter;

/**
 * One printed instance of a form page: the page and the context it is printed for (the global
 * context, or one row of the page sequence's master table).
 */
public class PageDescriptor {

	private final String m_pageId;
	private final Context m_context;

	public PageDescriptor(String pageId, Context context) {
		m_pageId = pageId;
		m_context = context;
	}

	public String getPageId() {
		return m_pageId;
	}

	public Context getContext() {
		return m_context;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "pageId", m_pageId, "context", m_context);
	}
}
