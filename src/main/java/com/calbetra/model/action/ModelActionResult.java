/*
 * Pairs an ActionResult with view actions to be run afterwards, and a flag saying whether to run
 * them right away. The flag defaults to true. isSuccessful treats a missing ActionResult as
 * failure.
 */
package com.calbetra.model.action;

import com.calbetra.model.adapter.response.IViewAction;
import com.calbetra.format.ToStringFormatter;

import java.util.Arrays;
import java.util.List;

public class ModelActionResult {

  private ActionResult actionResult;
  private List<IViewAction> requiredActions;
  private boolean runActionsImmediately = true;

  /**
   * requiredActions stays null with this constructor.
   */
  public ModelActionResult(boolean successful) {
    actionResult = new ActionResult(successful);
  }

  public ModelActionResult(ActionResult actionResult, IViewAction... requiredActions) {
    this.actionResult = actionResult;
    // Arrays.asList gives a fixed-size list backed by the array, so adding to or removing from
    // requiredActions throws UnsupportedOperationException.
    if (requiredActions != null) {
      this.requiredActions = Arrays.asList(requiredActions);
    }
  }
  
  public ModelActionResult(ActionResult actionResult, List<IViewAction> requiredActions) {
    this.actionResult = actionResult;
    // The list is stored as passed, so later changes by the caller show through.
    this.requiredActions = requiredActions;
  }

  public List<IViewAction> getRequiredActions() {
    return requiredActions;
  }

  public void setRequiredActions(List<IViewAction> requiredActions) {
    this.requiredActions = requiredActions;
  }
  
  public void setRequiredActions(IViewAction... requiredActions) {
    // An explicit null array clears the list rather than wrapping it.
    this.requiredActions = (requiredActions==null)? null : Arrays.asList(requiredActions);
  }

  public ActionResult getActionResult() {
    return actionResult;
  }

  public boolean isSuccessful() {
    // A null actionResult counts as unsuccessful.
    return actionResult != null && actionResult.isSuccessful();
  }

  public void setRunActionsImmediately(boolean runActionsImmediately) {
    this.runActionsImmediately = runActionsImmediately;
  }

  public boolean isRunActionsImmediately() {
    return runActionsImmediately;
  }
  
  public static ModelActionResult createSuccessful() {
    // Unlike new ModelActionResult(true), this gives an empty list, not null, so callers can
    // iterate it straight away.
    return new ModelActionResult(new ActionResult(true), new IViewAction[0]);
  }

  @Override
  public String toString() {
    return ToStringFormatter.format(this, new Object[] {
        "actionResult", actionResult, "requiredActions", requiredActions, "runActionsImmediately",
        runActionsImmediately });
  }
}
