/*
 * Stores per-state wizard flags in a model dictionary node, with one row per state id, and keeps
 * them in step with states and dialogs. The constructor looks up the dictionary and, when the
 * model's version descriptor is a Profile, registers with its dialogs factory for dialog property
 * changes. initialize seeds an enabled flag for every state and subscribes to each state and its
 * dialog. After that, sourceChanged recomputes enabled flags and onDialogPropertyChanged copies
 * visited and complete values onto the matching states. Failures are logged rather than thrown,
 * and a missing dictionary turns reads into null and writes into no-ops.
 */
package com.calbetra.wizard.statestore;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.core.BuildContext;
import com.calbetra.core.Profile;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContext;
import com.calbetra.dialogs.DialogProperty;
import com.calbetra.dialogs.DialogPropertyListener;
import com.calbetra.dialogs.jaxb.DialogConfigNode;
import com.calbetra.dialogs.jaxb.DialogNode;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.DictionaryNode;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.wizard.WizardState;
import com.calbetra.wizard.jaxb.WizardNode;

import java.util.Collection;

/**
 * Binder-based state store that saves data into a dictionary node.
 */
public class WizardStateBinder implements StateStore, DialogPropertyListener, Dependent, AdapterBase {
	private WizardNode wizardNode;
	/**
	 * Stays null if the constructor's lookup or cast fails; every method that uses it checks for
	 * null first.
	 */
	private DictionaryNode dictionary;
	/**
	 * The model's version descriptor; only the Profile case enables dialog listening and dialog
	 * subscriptions.
	 */
	private BuildContext versionDescriptor;
	
	public WizardStateBinder(WizardNode node, ModelConfiguration model, String dictionaryId)
	{
		this.wizardNode = node;
		try
		{
			// Any exception here, including a failed cast, lands in the catch below and leaves the
			// later fields unset.
			this.dictionary = (DictionaryNode)model.getNode(dictionaryId);
			this.versionDescriptor = model.getVersionDescriptor();
			if (this.versionDescriptor != null && this.versionDescriptor instanceof Profile)
			{
				com.calbetra.dialogs.DialogsFactory dfactory = ((Profile)this.versionDescriptor).getDialogsFactory();
				if (dfactory != null)
				{
					dfactory.addPropertyListener(this);
				}
			}
		}
		catch (Exception ex)
		{
			this.getLogger().error("Error in init: {}", dictionaryId, ex);
		}
	}
	
	@Override
	public void initialize(Document doc)
	{
		try
		{
			// Seeding runs only while the dictionary is empty in the global context, so a later
			// call on an already populated document skips the whole block.
			if (this.dictionary != null && this.dictionary.size(doc, MapContext.GLOBAL) == 0)
			{
				// Initialize isEnabled flags for all possible states
				Iterable<String> items = null;
				DialogConfigNode dialogConfig = null;
				// With a Profile, the state ids come from its state sequence for this wizard and dialog
				// dependencies become possible. Otherwise the wizard's own state sequence is used
				// and dialogConfig stays null.
				if (this.versionDescriptor instanceof Profile)
				{
					Profile profile = (Profile)this.versionDescriptor;
					items = profile.getStateSequence(this.wizardNode.getId());
					dialogConfig = profile.getDialogConfig();
				}
				else
				{
					items = this.wizardNode.getStateSequence();
				}
				
				// Column name example: dictionary id "d" gives "d_stateIsEnabled", written in the
				// row of each state id under the global context.
				for (String stateId : items)
				{
					// All states are enabled initially
					this.dictionary.putValue(doc, MapContext.GLOBAL, stateId, StateStore.StateProperty.IS_ENABLED.format(this.dictionary.getId()), Boolean.TRUE, null, ModelInstance.UpdateFlags.INTERNAL);
					
					// Add dependencies to state to update correctly
					WizardState state = this.wizardNode.getState(stateId);
					// A state id unknown to the wizard node still gets its enabled entry, but no
					// subscription and no completion update.
					if (state != null)
					{
						// Pairs with the WizardState branch of sourceChanged.
						state.addDependent(this);
						
						// Also depend on the state's dialog
						if (dialogConfig != null)
						{
							DialogNode dnode = dialogConfig.getDialogNode(state.getDialogId());
							if (dnode != null)
							{
								// Pairs with the DialogNode branch of sourceChanged, so changes to
								// a shared dialog refresh all of its states.
								dnode.addDependent(this);
							}
						}
						
						// Compute completion
						state.updateComplete(doc, MapContext.GLOBAL, null);
					}
				}
			}
		}
		catch (ContextException ex)
		{
			this.getLogger().error("#initialize: error", ex);
		}
		catch (GroupException ex)
		{
			this.getLogger().error("#initialize: error", ex);
		}
		catch (ConstraintsException ex)
		{
			this.getLogger().error("#initialize: error", ex);
		}
	}

	@Override
	public Object getProperty(Document doc, Context context, WizardState state, StateProperty property)
	{
		try
		{
			if (this.dictionary == null)
			{
				return null;
			}
			// Reads use the caller's context, while initialize seeds under the global context. The
			// column name is built from the dictionary id, and the state id selects the row.
			return this.dictionary.getValue(doc, context, state.getId(), property.format(this.dictionary.getId()));
		}
		catch (ContextException ex)
		{
			this.getLogger().error("#getProperty: error for property:{}", property, ex);
			return null;
		}
		catch (GroupException ex)
		{
			this.getLogger().error("#getProperty: error for property:{}", property, ex);
			return null;
		}
	}

	@Override
	public void setProperty(Document doc, Context context, WizardState state, StateProperty property, Object value, ChangeEvent event)
	{
		try
		{
			if (this.dictionary != null)
			{
				// Written with the INTERNAL update flag, and the caller's event is passed through
				// to the dictionary.
				this.dictionary.putValue(doc, context, state.getId(), property.format(this.dictionary.getId()), value, event, ModelInstance.UpdateFlags.INTERNAL);
			}
		}
		catch (ContextException ex)
		{
			this.getLogger().error("#setProperty: error for property:{}", property, ex);
		}
		catch (GroupException ex)
		{
			this.getLogger().error("#setProperty: error for property:{}", property, ex);
		}
		catch (ConstraintsException ex)
		{
			this.getLogger().error("#setProperty: error for property:{}", property, ex);
		}
	}

	@Override
	public void onDialogPropertyChanged(
			Document doc, Context context, 
			String dialogId, DialogProperty property,
			Object oldValue, Object newValue,
			ChangeEvent event)
	{
		// Only visited and complete map to a state property, so any other dialog property change
		// is ignored.
		StateProperty sp = StateStore.StateProperty.fromDialogProperty(property);
		if (sp != null)
		{
			// Apply dialog state change to all associated states
			Collection<? extends WizardState> states = this.wizardNode.getStatesForDialog(dialogId);
			if (states != null)
			{
				for (WizardState state : states)
				{
					// The new value is copied unchanged, so every state that shares the dialog
					// ends up with the same flag.
					this.setProperty(doc, context, state, sp, newValue, event);
				}
			}
		}
	}

	@Override
	public void sourceChanged(ChangeSource source,
			Document doc,
			Context context,
			ChangeEvent event)
	{
		// Sources of any other type are ignored.
		if (source instanceof WizardState)
		{
			// Update state enabled flag
			WizardState state = (WizardState)source;
			this.updateEnabledState(state, doc, context, event);
		}
		else if (source instanceof DialogNode)
		{
			// Dialog state has changed, update enabled flag for all associated state(s)
			DialogNode dnode = (DialogNode)source;
			Collection<? extends WizardState> states = this.wizardNode.getStatesForDialog(dnode.getId());
			if (states != null)
			{
				for (WizardState state : states)
				{
					this.updateEnabledState(state, doc, context, event);
				}
			}
		}
	}
	
	/**
	 * Re-evaluates the state's enabled condition on each change and writes the result as a Boolean
	 * through setProperty, using the caller's context.
	 */
	protected void updateEnabledState(WizardState state, Document doc, Context context, ChangeEvent event)
	{
		// Store the enabled flag evaluated in strict mode (strict==true)
		this.setProperty(doc, context, state, StateStore.StateProperty.IS_ENABLED, Boolean.valueOf(state.isEnabled(doc, context, true)), event);
	}

	@Override
	public boolean isRowDependent()
	{
		// dictionary is global
		return false;
	}
	
	@Override
	public String toString()
	{
		return ToStringFormatter.format(this, new Object[]{"wizard", this.wizardNode, "dictionary", this.dictionary});
	}
	
}
