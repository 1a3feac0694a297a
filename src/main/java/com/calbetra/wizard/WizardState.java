package com.calbetra.wizard;

import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.wizard.jaxb.ActionConfig;

import java.util.List;
import java.util.Locale;

/**
 * A single step of a wizard, tied to one dialog through getDialogId. As a ChangeSource it notifies
 * its registered dependents. This is how WizardStateBinder keeps the stored enabled flag up to
 * date. isComplete returns a boxed Boolean, so expect null before unboxing the result.
 */
public interface WizardState extends VisitableElement, ChangeSource {
	/**
	 * True if, relative to this wizard instance, this state has already been reached
	 */
	public boolean isVisited(Document doc, Context context);
	
	/**
	 * True if this state's dialog has stored data (Don't confuse this with 'selection'!)
	 */
	public boolean hasContent(Document doc, Context context);
	
	/**
	 * True if this state can have stored data (Don't confuse this with 'selection'!)
	 */	
	public boolean canHaveContent();
	
	/**
	 * True if this state attempts to get a text value that is required entry.
	 */	
	public boolean mustHaveContent(Document doc, Context context);
	
	/*
	 * True if this state's dialog has self-reported its input as complete
	 */
	public Boolean isComplete(Document doc, Context context);
	
	/**
	 * Update completeness.
	 */
	public void updateComplete(Document doc, Context context, ChangeEvent changeEvent);
	
	/**
	 * True if this state supports selection.
	 */
	public boolean isSelectionSupported();

	
	/**
	 * Returns true if selection of this node is currently enabled.
	 */
	public boolean isSelectionEnabled(Document doc, Context context);
	
	/**
	 * True if this node/step is currently selected
	 */
	public boolean isSelected(Document doc, Context context);
	
	/**
	 * Set selection state of this node
	 * @throws UnsupportedOperationException
	 */
	public void setSelected(Document doc, Context context, boolean s, ChangeEvent event) throws UnsupportedOperationException;
	
	/**
	 * Return the getId() of the dialog that this state represents
	 */
	public String getDialogId();

	/**
	 * Return the next or previous state that should be visited from this state.
	 */
	public VisitableElement getNextVisitableNode(Document doc, Context context, boolean forward, ChangeEvent event, Locale locale);
	/**
	 * Overload with an explicit overrideConditions flag. forward chooses between the next and the
	 * previous node. The result is a VisitableElement, so it may be a state or another kind of
	 * element, such as an action element.
	 */
	public VisitableElement getNextVisitableNode(Document doc, Context context, boolean forward, ChangeEvent event, Locale locale, boolean overrideConditions);
	
	/**
	 * On Cancel, get node to transition to.
	 */
	public VisitableElement getNextVisitableNodeOnCancel(Document doc, Context context, ChangeEvent event, Locale locale);
	/**
	 * Cancel counterpart that takes the same overrideConditions flag as the forward/backward
	 * lookup.
	 */
	public VisitableElement getNextVisitableNodeOnCancel(Document doc, Context context, ChangeEvent event, Locale locale, boolean overrideConditions);
	
	/**
	 * Return actions that, if present, are executed when the wizard is suspended.
	 */
	public List<ActionConfig> getSuspendActions();	
	
	/**
	 * Execute on-cancel actions, if any
	 */
	public void performCancelActions(Document doc, Context context, ChangeEvent event, Locale locale);

	/**
	 * Execute on-force-close actions
	 */
	public void performForceCloseActions(Document doc, Context context, ChangeEvent event, Locale locale);

	/**
	 * Execute on-resume actions, if any
	 */
	public void performResumeActions(Document doc, Context context, ChangeEvent event, Locale locale);
	
	/**
	 * Execute on-exit transition actions, if any
	 */
	public void performPreTransitionActions(Document doc, Context context, ChangeEvent event, Locale locale);
	
	/**
	 * True if this state can be returned to for a reversal action, false otherwise
	 */
	public boolean isReversible();
	
	/**
	 * Return the correct dialog context given the wizard state context
	 */
	public Context getDialogContext(Document doc, Context context);
	
	/**
	 * Return the parent local context for dictionary values related to this wizard state.
	 */
	public Context getLocalContext(Document doc, Context context);
}
