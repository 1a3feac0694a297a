/*
 * Immutable value: the wizard id is fixed at construction and has no setter.
 */
package com.calbetra.actions;

import com.calbetra.format.ToStringFormatter;

/**
 * Where a dialog's actions run: the wizard the dialog is shown in (null outside a wizard).
 */
public class ActionContext {

	private final String m_wizardId;

	public ActionContext(String wizardId) {
		m_wizardId = wizardId;
	}

	public String getWizardId() {
		return m_wizardId;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "wizardId", m_wizardId);
	}
}
