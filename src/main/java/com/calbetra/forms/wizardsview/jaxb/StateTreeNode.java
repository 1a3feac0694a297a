/*
 * Holds the subjects of one wizard's state tree and, once initialize has run, two derived views:
 * the state ids in display order and a map from state id to the subject that shows it. initialize
 * hands both collections to each top-level subject, which fills them recursively.
 */
package com.calbetra.forms.wizardsview.jaxb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * How a wizard's states are shown: grouped under subjects, in the order shown.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stateTreeType")
public class StateTreeNode {

	@XmlElements(@XmlElement(name = "subject", type = SubjectNode.class))
	private List<SubjectNode> m_subjects = new ArrayList<SubjectNode>();

	/**
	 * Derived; empty until initialize, and rebuilt from scratch by each call.
	 */
	@XmlTransient
	private List<String> m_stateIds = new ArrayList<String>();

	@XmlTransient
	private Map<String, SubjectNode> m_subjectsByState = new HashMap<String, SubjectNode>();

	void initialize() {
		m_stateIds.clear();
		m_subjectsByState.clear();
		for (SubjectNode subject : m_subjects) {
			subject.collectStates(m_stateIds, m_subjectsByState);
		}
	}

	/**
	 * The innermost subject over the state; null for a state the tree does not show.
	 */
	public SubjectNode getSubjectForState(String stateId) {
		return m_subjectsByState.get(stateId);
	}

	/**
	 * The states in the order shown.
	 */
	public List<String> getStateIds() {
		// A read-only view of the live list, not a copy, so a later initialize shows through it.
		return Collections.unmodifiableList(m_stateIds);
	}
}
