/*
 * Represents a configured view action by its id and parameters alone, with getParameter made
 * public so that the receiving view can read them.
 */
package com.calbetra.model.adapter.response;

import com.calbetra.action.AbstractParameterizableAction;

/**
 * A view action of action-view-mappings.xml known by its id and parameters only: the view that
 * receives it (from ViewActionResponseModelAction or a wizard's visitable action) decides by its
 * name what to do and reads the details from its parameters.
 */
public class MappedViewAction extends AbstractParameterizableAction implements IViewActionDescriptor {

	/**
	 * The configured value, or null when the parameter is not set.
	 */
	@Override
	public String getParameter(String key) {
		// Delegates unchanged; the override only widens access.
		return super.getParameter(key);
	}
}
