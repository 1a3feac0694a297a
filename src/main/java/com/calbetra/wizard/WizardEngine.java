package com.calbetra.wizard;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.action.ModelActionResult;

import java.util.Locale;

public interface WizardEngine {
	public Context getCurrentWizardContext(Document doc, Context context);
	public Context getCurrentDialogContext(Document doc, Context context);
	
	public WizardResponse start(Document doc, Context context, ChangeEvent event, Locale locale);
	/**
	 * Unlike the other transitions, suspend returns the model action result directly rather than a
	 * WizardResponse.
	 */
	public ModelActionResult suspend(Document doc, Context context, ChangeEvent event, Locale locale);
	public WizardResponse cancel(Document doc, Context context, ChangeEvent event, Locale locale);
	/**
	 * Returns nothing, so the caller gets no success flag from a forced close.
	 */
	public void forceClose(Document doc, Context context, ChangeEvent event, Locale locale);
	public WizardResponse proceed(Document doc, Context context, ChangeEvent event, Locale locale);
	/**
	 * Of these transitions only reverse declares InvalidWizardTransitionException. supportsReverse
	 * tells whether it is available.
	 */
	public WizardResponse reverse(Document doc, Context context, ChangeEvent event, Locale locale) throws InvalidWizardTransitionException;

	public boolean hasNextState(Document doc, Context context);
	public boolean hasPreviousState(Document doc, Context context);

	/**
	 * Whether this wizard is enabled regardless of current state
	 */
	public boolean isEnabled(Document doc, Context context);
	
	/**
	 * True if this wizard supports a To-Previous-State operation
	 */
	public boolean supportsReverse();
	
	/**
	 * True if this wizard supports a To-Specific-State/Dialog operation
	 */
	public boolean supportsGoTo();

	// Restores state of wizard to a specified state
	// Returns true if successful
	boolean restoreState(Document doc, Context context, WizardState state, ChangeEvent event);
}
