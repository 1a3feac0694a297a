package com.calbetra.text;

import java.util.Map;

/**
 * An object created by class name from a mapping file and set up with the parameters of its
 * declaration: checkParams first, then configure when the parameters are acceptable.
 */
public interface Configurable {

	/**
	 * @return true if the parameters are acceptable (the mandatory ones are present, ...)
	 */
	boolean checkParams(Map<String, String> params);

	/**
	 * Takes the parameters over; called only after checkParams accepted them.
	 */
	void configure(Map<String, String> params);
}
