/*
 * Represents one subject of a state tree as bound by JAXB: two text keys and a mixed, ordered list
 * of child states and nested subjects. collectStates walks that list recursively to fill the state
 * order and state-to-subject map owned by StateTreeNode.
 */
package com.calbetra.forms.wizardsview.jaxb;

import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A subject of the state tree: a heading (its text key, or the alternative key) over wizard states
 * and further subjects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subjectType")
public class SubjectNode {

	@XmlAttribute(name = "textKey", required = false)
	private String m_textKey;

	@XmlAttribute(name = "altTextKey", required = false)
	private String m_altTextKey;

	/**
	 * JAXB puts state elements in as String and subject elements as SubjectNode, keeping document
	 * order; collectStates relies on there being no other kinds.
	 */
	@XmlElements({ @XmlElement(name = "state", type = String.class),
			@XmlElement(name = "subject", type = SubjectNode.class) })
	private List<Object> m_children = new ArrayList<Object>();

	public String getTextKey() {
		return m_textKey;
	}

	public String getAltTextKey() {
		return m_altTextKey;
	}

	/**
	 * Adds the state ids under this subject, depth first in document order, and maps each to the
	 * innermost subject naming it (a state named twice keeps the first).
	 */
	void collectStates(List<String> stateIds, Map<String, SubjectNode> subjectsByState) {
		for (Object child : m_children) {
			if (child instanceof SubjectNode) {
				((SubjectNode) child).collectStates(stateIds, subjectsByState);
			} else {
				// Trimmed so that whitespace around a state id in the XML does not make a separate
				// entry.
				String stateId = ((String) child).trim();
				// Example: children [subject B holding 'x', 'y', 'x'] give the order x, y, and x
				// maps to B, because the nested subject is visited before the later 'x' is
				// reached.
				if (!subjectsByState.containsKey(stateId)) {
					subjectsByState.put(stateId, this);
					stateIds.add(stateId);
				}
			}
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "textKey", m_textKey, "altTextKey", m_altTextKey);
	}
}
