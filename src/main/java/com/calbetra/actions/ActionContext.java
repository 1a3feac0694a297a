package com.calbetra.actions;

import com.calbetra.data.Context;
import com.calbetra.data.Document2;
import com.calbetra.format.ToStringFormatter;

/**
 * Where a dialog's actions run: the document, the dialog's context, and the wizard the dialog is
 * shown in (null outside a wizard).
 */
public class ActionContext {

	private final Document2 m_document;
	private final Context m_context;
	private final String m_wizardId;

	public ActionContext(Document2 document, Context context, String wizardId) {
		m_document = document;
		m_context = context;
		m_wizardId = wizardId;
	}

	public Document2 getDocument() {
		return m_document;
	}

	public Context getContext() {
		return m_context;
	}

	public String getWizardId() {
		return m_wizardId;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "context", m_context, "wizardId", m_wizardId);
	}
}
