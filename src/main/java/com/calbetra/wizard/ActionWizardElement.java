/*
 * Marks a visitable wizard element that also carries an action id.
 */
package com.calbetra.wizard;

public interface ActionWizardElement extends VisitableElement {
	public String getActionId();
}
