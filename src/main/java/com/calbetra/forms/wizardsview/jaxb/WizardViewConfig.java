/*
 * Describes the view of one wizard: its id and an optional state tree. initialize prepares the
 * tree and must run before the sequence methods. getStateSequence filters the tree's state order
 * against the wizard definition from the product resources, and getDialogSequence builds on it to
 * list each state's dialog once, in first-seen order.
 */
package com.calbetra.forms.wizardsview.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.ProductResources;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.WizardState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How one wizard is shown. Its state tree, when it has one, gives the order of the wizard's states
 * and dialogs in the view, in place of the wizard's own order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wizardViewType")
public class WizardViewConfig implements AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlElement(name = "stateTree", required = false)
	private StateTreeNode m_stateTree;

	public String getId() {
		return m_id;
	}

	/**
	 * Null when the view keeps the wizard's own order.
	 */
	public StateTreeNode getStateTree() {
		return m_stateTree;
	}

	/**
	 * Called by the root config's initialize; without a tree there is nothing to prepare.
	 */
	void initialize() {
		if (m_stateTree != null) {
			m_stateTree.initialize();
		}
	}

	/**
	 * The states of the tree in view order. States the wizard (found in the resources by this
	 * config's id) does not have are logged and left out; without the wizard they are all kept.
	 * Null without a state tree.
	 */
	public Iterable<String> getStateSequence(ProductResources resources) {
		if (m_stateTree == null) {
			return null;
		}
		// Looked up on every call, so the result follows the resources passed in.
		WizardDefinition wizard = resources.getWizardDefinition(m_id);
		List<String> states = new ArrayList<String>();
		for (String stateId : m_stateTree.getStateIds()) {
			// With no wizard there is nothing to check against, so every state of the tree is
			// kept.
			if (wizard == null || wizard.getState(stateId) != null) {
				states.add(stateId);
			} else {
				getLogger().error("state '{}' of the view of wizard '{}' is not a state of the wizard", stateId, m_id);
			}
		}
		return states;
	}

	/**
	 * The dialogs of the tree's states in view order, each once. Null without a state tree or
	 * when the resources have no wizard of this id to find the states' dialogs in.
	 */
	public Iterable<String> getDialogSequence(ProductResources resources) {
		if (m_stateTree == null) {
			return null;
		}
		WizardDefinition wizard = resources.getWizardDefinition(m_id);
		if (wizard == null) {
			return null;
		}
		// LinkedHashSet keeps the first position of a dialog and drops later repeats; e.g. states
		// a, b, c with dialogs D1, D2, D1 give D1, D2.
		Set<String> dialogs = new LinkedHashSet<String>();
		for (String stateId : getStateSequence(resources)) {
			// Never null here: the wizard is known, so getStateSequence kept only states the
			// wizard has. That call also logs any dropped state again.
			WizardState state = wizard.getState(stateId);
			if (state.getDialogId() != null) {
				dialogs.add(state.getDialogId());
			}
		}
		return dialogs;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id);
	}
}
