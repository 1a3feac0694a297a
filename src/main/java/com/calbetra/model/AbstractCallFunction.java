package com.calbetra.model;

import com.calbetra.adapter.AdapterBase;

import java.util.Map;

/**
 * Base class of the functions a model calls through a callFunction element, such as the value
 * rounders: subclasses check and read the params of the element in parseParameters.
 */
public abstract class AbstractCallFunction implements AdapterBase {

	/**
	 * Called once the params were accepted. A subclass reads what it needs in parseParameters,
	 * so nothing more is kept here.
	 */
	public void applyParameters(Map<String, String> params) {
		// nothing to keep
	}
}
