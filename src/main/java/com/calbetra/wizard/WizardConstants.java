/*
 * Shared string constants: wizard action names, each equal to its own field name, plus the request
 * parameter name that carries wizard state.
 */
package com.calbetra.wizard;

public interface WizardConstants {
	String WIZARD_START = "WIZARD_START";
	String WIZARD_CONTINUE = "WIZARD_CONTINUE";

	String WIZARD_NEXT = "WIZARD_NEXT";
	String WIZARD_PREVIOUS = "WIZARD_PREVIOUS";
	String WIZARD_GOTO = "WIZARD_GOTO";

	String WIZARD_START_AND_GOTO = "WIZARD_START_AND_GOTO";
	String PREWIZARD_START = "PREWIZARD_START";
	
	String PARAM_WIZARD_STATE = "wizardState";
}
