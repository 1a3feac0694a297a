package com.calbetra.model;

import com.calbetra.adapter.AdapterBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the functions a model calls through a callFunction element, such as the value
 * rounders: subclasses check and read the params of the element, then
 * {@link #applyParameters(Map)} keeps them.
 */
public abstract class AbstractCallFunction implements AdapterBase {

	private Map<String, String> m_parameters = Collections.emptyMap();

	/**
	 * Keeps the params of the element, once they were accepted.
	 */
	public void applyParameters(Map<String, String> params) {
		m_parameters = params == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(params);
	}

	/**
	 * @return the params kept by {@link #applyParameters(Map)}
	 */
	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(m_parameters);
	}
}
