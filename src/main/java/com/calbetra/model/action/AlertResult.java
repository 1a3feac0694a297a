/*
 * Holds an alert id, a Boolean outcome and an attached value, all fixed when the object is built.
 */
package com.calbetra.model.action;

import com.calbetra.format.ToStringFormatter;

public class AlertResult  {
	private String alertId;
	/**
	 * The constructor always overwrites this TRUE default, so passing null leaves result null.
	 */
	private Boolean result = Boolean.TRUE;		// the result of the alert (true / false)
	private Object value;

	public AlertResult(String alertId, Boolean result, Object value){
    this.alertId = alertId;
    this.result=result;
    this.value=value;
  }
  
	public String getAlertId() {
    return this.alertId;
  }

	@Override
  public String toString() {
    // The printed form leaves out value.
    return ToStringFormatter.format(this, new Object[] {"alertId", alertId, "result", result});
  }

	public Boolean getResult() {
    return result;
  }

	public Object getValue() {
    return value;
  }
}
