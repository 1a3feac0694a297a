/*
 * Reads the dialogs view root element and turns its flat list of dialog entries into a two-level
 * lookup. initialize must run after unmarshalling and before getDialogViewConfig, because lookups
 * go only through the index it fills; until then every lookup returns null. A lookup tries the
 * wizard-specific entry first and falls back to the entry without a wizard id.
 */
package com.calbetra.dialogsview.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of dialogs-view.xml: the view settings of the dialogs. A new instance (the version's
 * stand-in for a missing file) has no settings.
 */
@XmlRootElement(name = "dialogsView")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dialogsViewType")
public class DialogsViewConfig implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	/**
	 * Unmarshalled list in document order; only initialize reads it.
	 */
	@XmlElements(@XmlElement(name = "dialog", type = DialogWizardViewConfig.class))
	private List<DialogWizardViewConfig> m_dialogs = new ArrayList<DialogWizardViewConfig>();

	/**
	 * By dialog id, then by wizard id (null for the settings of every use).
	 */
	@XmlTransient
	private Map<String, Map<String, DialogWizardViewConfig>> m_index = new HashMap<String, Map<String, DialogWizardViewConfig>>();

	/**
	 * With a repeated dialog and wizard id the last entry wins.
	 */
	@Override
	public void initialize() {
		// Clearing first lets initialize run again without keeping entries from an earlier run.
		m_index.clear();
		for (DialogWizardViewConfig config : m_dialogs) {
			Map<String, DialogWizardViewConfig> byWizard = m_index.get(config.getDialogId());
			if (byWizard == null) {
				byWizard = new HashMap<String, DialogWizardViewConfig>();
				m_index.put(config.getDialogId(), byWizard);
			}
			// put returns the entry it replaced, so a non-null result means the same pair came
			// earlier, and the new entry has already taken its place. The inner HashMap accepts
			// the null wizard id as a key.
			if (byWizard.put(config.getWizardId(), config) != null) {
				getLogger().error("view of dialog '{}' for wizard '{}' is declared more than once", config.getDialogId(),
						config.getWizardId());
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// The settings are plain values; nothing is bound to the model.
	}

	/**
	 * The settings of the dialog in the wizard, falling back to those of every use of the dialog;
	 * null when it has neither.
	 */
	public DialogWizardViewConfig getDialogViewConfig(String dialogId, String wizardId) {
		Map<String, DialogWizardViewConfig> byWizard = m_index.get(dialogId);
		if (byWizard == null) {
			return null;
		}
		// A null wizard id skips the specific lookup, since the null key is the fallback anyway.
		// Example: with entries (d1, null) and (d1, w1), asking for (d1, w2) finds nothing for w2
		// and returns the (d1, null) entry, while asking for (d2, w1) returns null at the first
		// check.
		DialogWizardViewConfig config = wizardId == null ? null : byWizard.get(wizardId);
		return config != null ? config : byWizard.get(null);
	}
}
