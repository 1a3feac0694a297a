/*
 * Loads wizards-view.xml into a list of per-wizard views and, in initialize, prepares each view
 * and indexes it by wizard id. getWizardConfig reads only that index, so it finds nothing before
 * initialize has run.
 */
package com.calbetra.forms.wizardsview.jaxb;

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
 * Root of wizards-view.xml: how the wizards of a version are shown, by wizard id.
 */
@XmlRootElement(name = "wizardsView")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wizardsViewType")
public class WizardsViewConfig implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	@XmlElements(@XmlElement(name = "wizard", type = WizardViewConfig.class))
	private List<WizardViewConfig> m_wizards = new ArrayList<WizardViewConfig>();

	/**
	 * Derived from m_wizards; cleared at the start of initialize so a second run starts over.
	 */
	@XmlTransient
	private Map<String, WizardViewConfig> m_wizardsIndex = new HashMap<String, WizardViewConfig>();

	/**
	 * With a repeated id the last wizard wins the index entry.
	 */
	@Override
	public void initialize() {
		m_wizardsIndex.clear();
		for (WizardViewConfig wizard : m_wizards) {
			// Every view is initialized, including one that a later duplicate then replaces in the
			// index.
			wizard.initialize();
			// put returns the view an earlier entry had under this id; the later one has already
			// taken its place.
			if (m_wizardsIndex.put(wizard.getId(), wizard) != null) {
				getLogger().error("wizard view '{}' is declared more than once", wizard.getId());
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// Wizards are named by id and read when used (see WizardViewConfig); nothing is bound here.
	}

	/**
	 * Null for a wizard without a view configuration.
	 */
	public WizardViewConfig getWizardConfig(String wizardId) {
		return m_wizardsIndex.get(wizardId);
	}
}
