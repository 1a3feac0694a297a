/*
 * Checked exception for a wizard transition that a wizard refuses; it keeps the wizard name and
 * the kind of transition refused.
 */
package com.calbetra.wizard;

public class InvalidWizardTransitionException extends Exception {
	private static final long serialVersionUID = 8140363082867152022L;
	
	public static enum TransitionType {
		REVERSE, GOTO
	}
	protected String wizardName;
	protected TransitionType transition;
	
	public InvalidWizardTransitionException(String wizardName, TransitionType transition)
	{
		// Message example: wizard "w1" with GOTO gives "Wizard 'w1' does not support transition
		// GOTO".
		super(String.format("Wizard '%s' does not support transition %s", wizardName, transition));
		this.wizardName = wizardName;
		this.transition = transition;
	}

	public String getWizardName()
	{
		return this.wizardName;
	}
	
	public TransitionType getTransition()
	{
		return this.transition;
	}
}
