/*
 * Gives confirmation functions a configure step that keeps nothing, and an alert id that stays
 * null until setAlertId is called.
 */
package com.calbetra.model.extension;

import java.util.Map;

/**
 * Base of the confirmation functions: keeps the id of the alert the confirmation is asked with.
 */
public abstract class AbstractConfimationFunction implements IConfirmationFunction {

	private String alertId;

	/**
	 * A confirmation function reads no parameters, so none are kept.
	 */
	@Override
	public void configure(Map<String, String> params) {
		// nothing to keep
	}

	/**
	 * @param alertId the id of the alert that asks for the confirmation
	 */
	public void setAlertId(String alertId) {
		// Not checked: null is accepted and returned as it is.
		this.alertId = alertId;
	}

	public String getAlertId() {
		return alertId;
	}
}
