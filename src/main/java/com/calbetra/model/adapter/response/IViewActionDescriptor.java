package com.calbetra.model.adapter.response;

import com.calbetra.action.IParameterizableAction;

/**
 * A view action configured in action-view-mappings.xml under an id, with its class and
 * parameters.
 */
public interface IViewActionDescriptor extends IViewAction, IParameterizableAction {
}
