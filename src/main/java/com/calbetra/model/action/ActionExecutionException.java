/*
 * Checked exception for failed action runs that carries a message key and format arguments, not
 * message text. Its plain getMessage therefore stays null.
 */
package com.calbetra.model.action;

public class ActionExecutionException extends Exception {
  private static final long serialVersionUID = -8332802516954034886L;
  
  private String messageKey;
  private Object[] messageArgs;

  /**
   * The varargs array is stored as passed, so a caller that reuses the array shares it with this
   * exception.
   */
  public ActionExecutionException(String messageKey, Object... messageArgs) {
    this.messageKey = messageKey;
    this.messageArgs = messageArgs;
  }

  public String getMessageKey() {
    return messageKey;
  }

  public Object[] getMessageArgs() {
    return messageArgs;
  }
}
