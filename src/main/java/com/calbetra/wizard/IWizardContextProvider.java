package com.calbetra.wizard;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelConfiguration;

/**
 * Lets a model choose the data context a wizard runs in.
 */
public interface IWizardContextProvider {
	/**
	 * Resolves the context to use for the given wizard.
	 */
	public Context resolveContext(ModelConfiguration model, Document doc, Context context, WizardEngine wizard);
}
