/*
 * Declares a confirmation function run before a change, which carries the id of its alert through
 * setAlertId and getAlertId.
 */
package com.calbetra.model;

/**
 * A function called before a value is changed, to ask the user to confirm the change. The alert
 * that asks is declared on the function's element and given to the function.
 */
public interface IPrecallFunction {

	/**
	 * @param alertId
	 *            the id of the alert that asks for the confirmation; may be null
	 */
	void setAlertId(String alertId);

	String getAlertId();
}
