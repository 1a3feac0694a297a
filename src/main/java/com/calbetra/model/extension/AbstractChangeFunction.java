/*
 * Keeps a copy of the parameters a change handler is configured with and lets subclasses read them
 * by key.
 */
package com.calbetra.model.extension;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the change handlers that keep their parameters.
 */
public abstract class AbstractChangeFunction implements IChangeFunction {

	private Map<String, String> params = Collections.emptyMap();

	@Override
	public void configure(Map<String, String> params) {
		// Copied, so later changes to the caller's map do not reach the handler. Null becomes an
		// empty map, so getParam never meets a null map.
		this.params = params == null ? Collections.<String, String> emptyMap() : new HashMap<String, String>(params);
	}

	/**
	 * @return the value of the configured parameter, or null
	 */
	protected String getParam(String key) {
		return params.get(key);
	}

	/**
	 * @return true if the parameters hold a non-blank value for the key
	 */
	protected boolean hasParam(Map<String, String> params, String key) {
		// Checks the map passed in, not the stored one. A value made only of spaces counts as
		// missing.
		return params != null && params.get(key) != null && !params.get(key).trim().isEmpty();
	}
}
