/*
 * Lets a state point at a shared NextStatesList by id instead of declaring its transitions inline.
 * buildDependencies resolves the id on the wizard once. Both getNextStates methods then delegate
 * to the resolved list, or return an empty list when resolution failed or has not run yet.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.wizard.WizardGraph;

import java.util.Collection;
import java.util.Collections;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A state's reference to a NextStatesList of its wizard, by the list id. An unknown id is logged
 * and gives no transitions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nextStatesListRefType")
public class NextStatesListRef implements WizardGraph, AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * Resolved in buildDependencies; stays null when the wizard has no list with this id.
	 */
	@XmlTransient
	private NextStatesList m_list;

	/**
	 * Resolves the list. The list builds its own entries, from the wizard.
	 */
	@Override
	public void buildDependencies(WizardNode wizard, BuildContext context, ModelConfiguration model, ExpressionParser parser) {
		m_list = wizard.getNextStatesList(m_id);
		if (m_list == null) {
			getLogger().error("wizard '{}' has no nextStatesList '{}'", wizard.getId(), m_id);
		}
	}

	@Override
	public Collection<NextStateNode> getNextStates(String stateId) {
		// Delegating keeps the list's positional rule: a state that appears in the shared list
		// only sees the entries after it.
		return m_list != null ? m_list.getNextStates(stateId) : Collections.<NextStateNode>emptyList();
	}

	@Override
	public Collection<NextStateNode> getNextStates() {
		// The empty fallback is immutable, so callers get no transitions but also no null.
		return m_list != null ? m_list.getNextStates() : Collections.<NextStateNode>emptyList();
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id);
	}
}
