/*
 * The immutable result of opening a configurable dialog, built by
 * ConfigurableDialogsConfig.getConfiguration. It carries the configuration id, the dialog id, the
 * opening context, the enabled field ids and the merged parameters for the dialog code to read.
 */
package com.calbetra.dialogsconfigurable;

import com.calbetra.data.Context;
import com.calbetra.format.ToStringFormatter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A configurable dialog as one opening shows it: the dialog, the fields enabled in the context it
 * is opened in, and its parameters (those of dialogs-configurable.xml, overridden by the caller's).
 */
public class ConfigurableDialog {

	private final String m_id;
	private final String m_dialogId;
	private final Context m_context;
	private final List<String> m_fieldIds;
	private final Map<String, String> m_parameters;

	public ConfigurableDialog(String id, String dialogId, Context context, List<String> fieldIds,
			Map<String, String> parameters) {
		m_id = id;
		m_dialogId = dialogId;
		m_context = context;
		// unmodifiableList wraps instead of copying, so the getters return read-only views, and
		// changes the caller makes to the passed list still show through.
		m_fieldIds = Collections.unmodifiableList(fieldIds);
		// The same view rule holds for the parameters map; getConfiguration passes a map that it
		// built fresh for this dialog.
		m_parameters = Collections.unmodifiableMap(parameters);
	}

	public String getDialogId() {
		return m_dialogId;
	}

	/**
	 * The model ids of the fields shown, in configuration order.
	 */
	public List<String> getFieldIds() {
		return m_fieldIds;
	}

	public Map<String, String> getParameters() {
		return m_parameters;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "dialogId", m_dialogId, "context", m_context, "fields",
				m_fieldIds, "parameters", m_parameters);
	}
}
