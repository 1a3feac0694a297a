/*
 * Stores dialog properties in the document and tells listeners about values that really change.
 * setDialogComplete goes through setProperty. setProperty finds the group at the context, creates
 * the dialog-properties map with string keys and boolean values on first use, and puts the
 * formatted key. Listeners are the registry's only state and run synchronously after the value is
 * stored.
 */
package com.calbetra.dialogs;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.Group;
import com.calbetra.data.MapContainer;
import com.calbetra.event.ChangeEvent;
import com.calbetra.format.ToStringFormatter;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The dialogs factory of a version. Dialog properties live in the document, in one boolean map
 * container of the group at the given context, keyed by DialogProperty.format(dialogId).
 * Listeners are told, in registration order, of each value that changes.
 */
public class DialogRegistry implements DialogsFactory, AdapterBase {

	/**
	 * Element id of the one map in each group that holds all dialog properties of that group.
	 */
	private static final String DICTIONARY_ID = "dialogProperties";

	/**
	 * A listener registered twice is told once.
	 */
	private final Set<DialogPropertyListener> listeners = new LinkedHashSet<DialogPropertyListener>();

	@Override
	public void addPropertyListener(DialogPropertyListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void setDialogComplete(Document doc, Context context, String dialogId, boolean complete, ChangeEvent event) {
		setProperty(doc, context, dialogId, DialogProperty.IS_COMPLETE, Boolean.valueOf(complete), event);
	}

	/**
	 * Stores the value and, when it differs from the stored one, tells the listeners. A failure is
	 * logged and nothing is told.
	 */
	protected void setProperty(Document doc, Context context, String dialogId, DialogProperty property, Boolean value, ChangeEvent event) {
		Object oldValue;
		try {
			// getGroup throws GroupException for an unknown context. The catch below turns that
			// into a logged error with nothing stored and no listener told.
			Group group = doc.getGroup(context);
			MapContainer dict = (MapContainer) group.getElement(DICTIONARY_ID);
			if (dict == null) {
				// Created lazily, so a group gets the map only once a property is first set in it.
				dict = group.createMapContainer(DICTIONARY_ID, Document.ValueType.STRING, Document.ValueType.BOOLEAN);
			}
			// The value putEntry returns is taken as the old one and decides below whether anyone
			// is told.
			oldValue = dict.putEntry(property.format(dialogId), value);
		} catch (Exception e) {
			getLogger().error("#setProperty: error for dialog:{} property:{} context:{}", dialogId, property, context, e);
			return;
		}
		// Example: storing TRUE over an old TRUE tells no one, while storing TRUE over an old
		// FALSE tells every listener, in registration order.
		if (!value.equals(oldValue)) {
			for (DialogPropertyListener listener : this.listeners) {
				listener.onDialogPropertyChanged(doc, context, dialogId, property, oldValue, value, event);
			}
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "listeners", this.listeners.size());
	}
}
