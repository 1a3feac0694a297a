/*
 * Root object unmarshalled from the wizards XML, holding every wizard of a version plus the
 * default for whether states are selectable. initialize must run before getWizard: it clears and
 * rebuilds the id index and initializes each wizard. buildDependencies then passes this object,
 * the build context's model and the parser provider to each wizard, in document order.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of wizards.xml: the wizards of a version, looked up by id. initialize indexes them and lets
 * each one index its elements; buildDependencies then builds them against the version's model.
 */
@XmlRootElement(name = "wizards")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wizardsType")
public class WizardsNode implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	/**
	 * Whether states are selectable when neither the wizard nor the state says so.
	 */
	@XmlAttribute(name = "statesSelectableDefault", required = false)
	private boolean m_statesSelectableDefault = false;

	@XmlElements(@XmlElement(name = "wizard", type = WizardNode.class))
	private List<WizardNode> m_wizards = new ArrayList<WizardNode>();

	@XmlTransient
	private Map<String, WizardNode> m_wizardsIndex = new HashMap<String, WizardNode>();

	/**
	 * With duplicate ids, the last wizard wins the index entry.
	 */
	@Override
	public void initialize() {
		// Clearing first lets initialize run again without keeping entries for wizards that are no
		// longer listed.
		m_wizardsIndex.clear();
		for (WizardNode wizard : m_wizards) {
			wizard.initialize();
			// put returns the replaced wizard, so a non-null result signals a duplicate. Both
			// duplicates stay in m_wizards and are still initialized and built.
			WizardNode previous = m_wizardsIndex.put(wizard.getId(), wizard);
			if (previous != null) {
				getLogger().error("wizard id '{}' is declared more than once", wizard.getId());
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider provider) {
		ModelConfiguration model = context.getModel();
		for (WizardNode wizard : m_wizards) {
			wizard.buildDependencies(this, context, model, provider);
		}
	}

	public WizardNode getWizard(String id) {
		return m_wizardsIndex.get(id);
	}

	/**
	 * The ids in document order.
	 */
	public List<String> getWizardIds() {
		// A new list on each call; a duplicated id appears as often as it is declared.
		List<String> ids = new ArrayList<String>(m_wizards.size());
		for (WizardNode wizard : m_wizards) {
			ids.add(wizard.getId());
		}
		return ids;
	}

	public boolean areStatesSelectableByDefault() {
		return m_statesSelectableDefault;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "wizards", getWizardIds());
	}
}
