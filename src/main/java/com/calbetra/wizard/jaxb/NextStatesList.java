/*
 * Groups several NextStateNode entries under one id so that states can share them through
 * NextStatesListRef. buildDependencies delegates to each entry. getNextStates(stateId) looks for
 * the source state among the entry ids and returns the part of the list after it.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.wizard.WizardGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * A named, ordered sequence of transitions declared once in a wizard and shared by the states
 * that refer to it (NextStatesListRef). Seen from a state listed in the sequence, the candidates
 * are the entries after it; seen from any other state, all entries. Example: list [a,b,c] gives
 * [c] from b and [a,b,c] from x.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nextStatesListType")
public class NextStatesList implements WizardGraph {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * Order matters: it decides both the tail returned by getNextStates(stateId) and the order in
	 * which candidates are offered.
	 */
	@XmlElements(@XmlElement(name = "nextState", type = NextStateNode.class))
	private List<NextStateNode> m_nextStates = new ArrayList<NextStateNode>();

	public String getId() {
		return m_id;
	}

	@Override
	public void buildDependencies(WizardNode wizard, BuildContext context, ModelConfiguration model, ExpressionParser parser) {
		for (NextStateNode nextState : m_nextStates) {
			nextState.buildDependencies(wizard, context, model, parser);
		}
	}

	@Override
	public Collection<NextStateNode> getNextStates(String stateId) {
		// Linear scan by entry id, and the first match wins when an id appears twice. stateId is
		// the argument to equals, so a null stateId matches nothing and all entries are returned.
		for (int i = 0; i < m_nextStates.size(); i++) {
			if (m_nextStates.get(i).getId().equals(stateId)) {
				// subList is a live view of the backing list, not a copy. From the last entry it
				// is empty; for example, [a,b,c] seen from c gives [].
				return m_nextStates.subList(i + 1, m_nextStates.size());
			}
		}
		// The backing list itself is returned, so callers must not modify it.
		return m_nextStates;
	}

	@Override
	public Collection<NextStateNode> getNextStates() {
		return m_nextStates;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "nextStates", m_nextStates);
	}
}
