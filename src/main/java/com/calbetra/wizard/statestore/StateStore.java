/*
 * Contract for reading and writing per-state wizard flags, with an enum that names each flag and
 * links some of them to dialog properties.
 */
package com.calbetra.wizard.statestore;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.wizard.WizardState;

public interface StateStore {
	/**
	 * Each constant holds a format string with one %s slot; only visited and complete also carry a
	 * matching dialog property.
	 */
	public enum StateProperty {
		IS_VISITED("%s_stateIsVisited", com.calbetra.dialogs.DialogProperty.IS_VISITED),
		IS_SELECTED("%s_stateIsSelected"),
		IS_COMPLETE("%s_stateIsComplete", com.calbetra.dialogs.DialogProperty.IS_COMPLETE),
		HAS_CONTENT("%s_stateHasContent"),
		IS_ENABLED("%s_stateIsEnabled");
		
		private String formatString;
		private com.calbetra.dialogs.DialogProperty dialogProperty;
		
		StateProperty(String format)
		{
			this(format, null);
		}
		
		StateProperty(String format, com.calbetra.dialogs.DialogProperty dialogProperty)
		{
			this.formatString = format;
			this.dialogProperty = dialogProperty;
		}
		
		/**
		 * Fills the slot, e.g. IS_SELECTED.format("s1") returns "s1_stateIsSelected".
		 */
		public String format(String param)
		{
			return String.format(this.formatString, param);
		}
		
		/**
		 * Linear scan over the constants. It returns null for null input or for a dialog property
		 * with no match. Constants without a dialog property never match, because equals is called
		 * on the argument.
		 */
		public static StateProperty fromDialogProperty(com.calbetra.dialogs.DialogProperty dialogProperty)
		{
			if (dialogProperty != null)
			{
				for (StateProperty prop : StateProperty.values())
				{
					if (dialogProperty.equals(prop.dialogProperty))
					{
						return prop;
					}
				}
			}
			return null;
		}
	}
	
	public Object getProperty(Document doc, Context context, WizardState state, StateProperty property);
	public void setProperty(Document doc, Context context, WizardState state, StateProperty property, Object value, ChangeEvent event);
	public void initialize(Document doc);
}
