package com.calbetra.model.extension;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the confirmation functions: keeps the parameters and the id of the alert the
 * confirmation is asked with.
 */
public abstract class AbstractConfimationFunction implements IConfirmationFunction {

	private Map<String, String> params = Collections.emptyMap();
	private String alertId;

	@Override
	public void configure(Map<String, String> params) {
		this.params = params == null ? Collections.<String, String> emptyMap() : new HashMap<String, String>(params);
	}

	/**
	 * @return the value of the configured parameter, or null
	 */
	protected String getParam(String key) {
		return params.get(key);
	}

	/**
	 * @param alertId the id of the alert that asks for the confirmation
	 */
	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}

	public String getAlertId() {
		return alertId;
	}
}
