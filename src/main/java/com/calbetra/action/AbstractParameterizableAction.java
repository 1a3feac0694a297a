/*
 * Base class for actions configured from string parameters. It stores the registered name and an
 * unmodifiable copy of the applied map, and subclasses read that copy back through getParameter.
 * supportsParameters here calls checkMandatoryParams with no keys, so only a null map is refused;
 * a subclass narrows this by passing its own mandatory keys. prepare repeats the same check on the
 * stored map but only logs and never throws, and isEnabled always returns true.
 */
package com.calbetra.action;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.text.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the name and the applied parameters of an action. Subclasses that read parameters call
 * super.applyParameters first and declare their mandatory ones in supportsParameters.
 */
public abstract class AbstractParameterizableAction implements IParameterizableAction, AdapterBase {

	private String name;
	/**
	 * Starts as an empty map rather than null, so getParameter and prepare work even if
	 * applyParameters never runs.
	 */
	private Map<String, String> parameters = Collections.emptyMap();

	/**
	 * The registered name, or the simple class name for an action created in code.
	 */
	@Override
	public String getName() {
		return name != null ? name : getClass().getSimpleName();
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * An action without mandatory parameters supports any parameter map.
	 */
	@Override
	public boolean supportsParameters(Map<String, String> params) {
		return checkMandatoryParams(params);
	}

	/**
	 * The parameters are copied, so later changes to the map do not reach the action. A null map
	 * leaves no parameters.
	 */
	@Override
	public void applyParameters(Map<String, String> params) {
		// The copy is a HashMap, so toString shows the parameters in hash order, not in the order
		// of the caller's map.
		this.parameters = (params == null) ? Collections.<String, String> emptyMap()
				: Collections.unmodifiableMap(new HashMap<String, String>(params));
	}

	/**
	 * Reports an action that is prepared with parameters it does not support.
	 */
	@Override
	public void prepare(ModelConfiguration model, ExpressionParser parser) {
		// The stored map is never null, so this only flags missing or blank mandatory values. For
		// example, applyParameters(null) leaves an empty map, and a subclass that requires a key
		// then warns here; preparation still continues.
		if (!supportsParameters(parameters)) {
			getLogger().warn("action {} is prepared with incomplete parameters {}", getName(), parameters);
		}
	}

	/**
	 * Without a condition of its own an action is enabled everywhere.
	 */
	@Override
	public boolean isEnabled(ModelConfiguration model, Document data, Context context) throws GroupException, ContextException {
		return true;
	}

	/**
	 * The applied value, or null when the parameter is not set.
	 */
	protected String getParameter(String key) {
		return parameters.get(key);
	}

	/**
	 * True when the map is given and holds a non-blank value for every key.
	 */
	protected boolean checkMandatoryParams(Map<String, String> params, String... keys) {
		// A null map is refused even when no keys are required.
		if (params == null) {
			return false;
		}
		for (String key : keys) {
			// A key absent from the map makes get return null, and that null goes to isBlank like
			// any stored value; the loop stops at the first failing key.
			if (StringUtils.isBlank(params.get(key))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "name", getName(), "parameters", parameters);
	}
}
