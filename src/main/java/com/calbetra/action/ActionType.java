package com.calbetra.action;

/**
 * Marks the kinds of action a component offers, such as the wizard transitions of
 * {@link com.calbetra.wizard.WizardAction}.
 */
public interface ActionType {
}
