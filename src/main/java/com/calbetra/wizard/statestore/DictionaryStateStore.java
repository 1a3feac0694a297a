/*
 * Keeps per-state wizard properties in a map container inside the document group that the context
 * selects. The container name comes from the wizard node id, and each entry key joins the state id
 * with a property suffix. Reads never create the container and return null when the container or
 * entry is absent, while writes create it on first use. Group and container errors are logged and
 * swallowed, so callers see null or a skipped write rather than an exception.
 */
package com.calbetra.wizard.statestore;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.event.ChangeEvent;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.Group;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContainer;
import com.calbetra.data.container.ContainerConstraintsException;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.wizard.WizardState;
import com.calbetra.wizard.jaxb.WizardNode;

public class DictionaryStateStore implements StateStore, AdapterBase {
	/**
	 * Example: wizard id "w1" gives the container name "w1_wizardStates".
	 */
	private static final String DICTIONARY_ID_FORMAT = "%s_wizardStates";
	
	private WizardNode wizardNode;

	public DictionaryStateStore(WizardNode node)
	{
		this.wizardNode = node;
	}
	
	protected String getDictionaryId()
	{
		return String.format(DICTIONARY_ID_FORMAT, this.wizardNode.getId());
	}

	@Override
	public void initialize(Document doc)
	{
		// Nothing to do here - dictionary is created on-the-fly when states are set
	}

	/**
	 * Returns null when the group lookup fails or no container exists yet, and never creates one.
	 */
	protected MapContainer getStatesDictionary(Document doc, Context context)
	{
		MapContainer dict = null;
		
		try
		{
			Group group = doc.getGroup(context);
			dict = (MapContainer)group.getElement(this.getDictionaryId());
		}
		catch (GroupException ex)
		{
			this.getLogger().error("#getStatesDictionary: error", ex);
		}
		
		return dict;
	}

	/**
	 * Looks the container up first so an existing one is reused, and creates it only when missing.
	 */
	protected MapContainer getOrCreateStatesDictionary(Document doc, Context context)
	{
		MapContainer dict = null;
		
		try
		{
			Group group = doc.getGroup(context);
			
			dict = (MapContainer)group.getElement(this.getDictionaryId());
			if (dict == null)
			{
				dict = group.createMapContainer(this.getDictionaryId());
			}
		}
		catch (GroupException ex)
		{
			this.getLogger().error("#getOrCreateStatesDictionary: error", ex);
		}
		
		return dict;
	}

	@Override
	public Object getProperty(Document doc, Context context, WizardState state, StateProperty property)
	{
		Object val = null;
		
		MapContainer dict = this.getStatesDictionary(doc, context);
		if (dict != null)
		{
			// Key example: state "s1" with IS_VISITED reads the entry "s1_stateIsVisited".
			val = dict.getEntry(property.format(state.getId()));
		}
		
		return val;
	}

	@Override
	public void setProperty(Document doc, Context context, WizardState state, StateProperty property, Object value, ChangeEvent event)
	{
		MapContainer dict = this.getOrCreateStatesDictionary(doc, context);
		if (dict != null)
		{
			try
			{
				dict.putEntry(property.format(state.getId()), value);
			}
			catch (ContainerConstraintsException cce)
			{
				this.getLogger().error("#getOrCreateStatesDictionary: error", cce);
			}
		}
		
		return;
	}
	
	@Override
	public String toString()
	{
		return ToStringFormatter.format(this, new Object[]{"wizard", this.wizardNode, "dictionaryId", this.getDictionaryId()});
	}

}
