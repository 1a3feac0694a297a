package com.calbetra.model.action;

import com.calbetra.data.Context;
import com.calbetra.model.adapter.response.IViewAction;

/**
 * A view action that wraps a model action together with the context it applies to.
 * 
 * @see IModelAction
 */
public interface IModelActionDescriptor extends IViewAction {

  IModelAction getAction();

  Context getContext();

  /**
   * Combines the descriptor's own condition with the action's enabled check.
   */
  boolean isEnabled();
}
