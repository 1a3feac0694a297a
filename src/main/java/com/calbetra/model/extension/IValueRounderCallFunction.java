/*
 * Adapts a rounder that handles its own parameters to the Configurable contract: the generic
 * checkParams and configure calls are routed to parseParameters and applyParameters, so an
 * implementation writes only those two.
 */
package com.calbetra.model.extension;

import com.calbetra.text.Configurable;

import java.util.Map;

/**
 * A custom rounder, named in model-valuerounder-mappings.properties. Its parameters are parsed
 * (checked) and then applied, which is what checkParams and configure do for it.
 */
public interface IValueRounderCallFunction extends RounderFunction, Configurable {

	/**
	 * @return true if the parameters are complete and valid
	 */
	boolean parseParameters(Map<String, String> params);

	/**
	 * Takes the parameters over.
	 */
	void applyParameters(Map<String, String> params);

	@Override
	default boolean checkParams(Map<String, String> params) {
		return parseParameters(params);
	}

	@Override
	default void configure(Map<String, String> params) {
		applyParameters(params);
	}
}
