package com.calbetra.model.adapter.response;

/**
 * Something the view has to do after a model action, such as showing an alert. Model actions
 * return them in their ModelActionResult.
 */
public interface IViewAction {
}
