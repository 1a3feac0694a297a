/*
 * Carries an alert id to the view as an immutable action.
 */
package com.calbetra.model.adapter.response;

import com.calbetra.format.ToStringFormatter;

/**
 * Asks the view to show the alert configured under the id (alerts.xml).
 */
public class ShowAlertWithId implements IViewAction {

	/**
	 * Set once by the constructor, which does not check it for null.
	 */
	private final String alertId;

	public ShowAlertWithId(String alertId) {
		this.alertId = alertId;
	}

	public String getAlertId() {
		return alertId;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "alertId", alertId);
	}
}
