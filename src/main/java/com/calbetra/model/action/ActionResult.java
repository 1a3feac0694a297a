/*
 * Mutable outcome of an action: a success flag, an optional message template and a result code.
 * Every constructor chains to the two-argument one, which sets the code to NONE. The
 * three-argument and code-only constructors then overwrite it, so the code is NONE unless one is
 * given.
 */
package com.calbetra.model.action;

import com.calbetra.message.template.MessageTemplate;
import com.calbetra.format.ToStringFormatter;

public class ActionResult {
  public enum ResultCode {
    NONE, CANCELED, FORCE_CLOSE, OK, PROCEED
  };

  private boolean successful;
  private MessageTemplate message;
  private ResultCode resultCode;

  /**
   * The cast picks the MessageTemplate overload so the call is not ambiguous with the ResultCode
   * one.
   */
  public ActionResult(boolean successful) {
    this(successful, (MessageTemplate)null);
  }

  public ActionResult(boolean successful, MessageTemplate message, ResultCode result) {
    this(successful, message);
    setResultCode(result);
  }
  public ActionResult(boolean successful, ResultCode result) {
    this(successful, (MessageTemplate)null);
    setResultCode(result);
  }
  
  /**
   * Every other constructor passes through here, which is what makes NONE the default code.
   */
  public ActionResult(boolean successful, MessageTemplate message) {
    this.successful = successful;
    this.message = message;
    resultCode = ResultCode.NONE;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public void setSuccessful(boolean successful) {
    this.successful = successful;
  }

  public MessageTemplate getMessage() {
    return message;
  }

  public void setMessage(MessageTemplate message) {
    this.message = message;
  }

  public ResultCode getResultCode() {
    return resultCode;
  }

  public void setResultCode(ResultCode resultCode) {
    this.resultCode = resultCode;
  }
  
  @Override
  public String toString() {
    // The label "resultActionCode" in the output names the resultCode field.
    return ToStringFormatter.format(this, new Object[] { "successful", successful, "message", message,
        "resultActionCode", resultCode });
  }
}
