/*
 * Wizard action kinds, exposed through the ActionType interface.
 */
package com.calbetra.wizard;

import com.calbetra.action.ActionType;

public enum WizardAction implements ActionType {
	START,
	RESUME,
	REVERSE,
	PROCEED,
	GO_TO;
}
