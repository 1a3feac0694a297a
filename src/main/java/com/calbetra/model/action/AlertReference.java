/*
 * Immutable holder of a single alert id, printed through ToStringFormatter.
 */
package com.calbetra.model.action;

import com.calbetra.format.ToStringFormatter;

public class AlertReference  {
	private String alertId;

	public AlertReference(String alertId){
    this.alertId = alertId;
  }
  
	public String getAlertId() {
    return this.alertId;
  }
	
	@Override
  public String toString() {
    return ToStringFormatter.format(this, new Object[] {"alertId", alertId});
  }
}
