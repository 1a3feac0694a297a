package com.calbetra.wizard;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public interface WizardDefinition extends WizardEngine {
	/**
	 * Special wizard ID indicating the main, top-level wizard in a model
	 */
	public static final String MAIN = "wizard.main";


	/**
	 * Returns the id of this wizard definition
	 */
	public String getId();

	/**
	 * Returns the state for the provided ID
	 */
	public WizardState getState(String stateId);
	
	/**
	 * Return all States associated with the given dialog ID
	 */
	public Collection<? extends WizardState> getStatesForDialog(String dialogId);

	/**
	 * Returns the current state for the given document. 
	 */
	public WizardState getCurrentState(Document doc, Context context);

	/**
	 * List form of the current state, next to the single-state getCurrentState.
	 */
	public List<WizardState> getCurrentStateList(Document doc, Context context);

	/**
	 * Moves the document directly to the given state
	 * @throws InvalidWizardTransitionException If this Wizard does not support GoTo transitions
	 */
	public WizardResponse gotoState(Document doc, Context context, WizardState targetState, ChangeEvent event, Locale locale) throws InvalidWizardTransitionException;
	
	/**
	 * Resumes the wizard
	 */
	public WizardResponse resume(Document doc, Context context, ChangeEvent event, Locale locale);
	
	/**
	 * Returns the fixed sequence of dialogs associated with the wizard states
	 */
	public Iterable<String> getDialogSequence();

	/**
	 * State ids in fixed order, the state counterpart of getDialogSequence.
	 */
	public Iterable<String> getStateSequence();
	
	/**
	 * Updates visit flags of the wizard states.
	 */
    public void updateVisitFlags(ModelConfiguration model, Document doc, Context context, ChangeEvent event, boolean includeImported);
}
