/*
 * JAXB binding for a groupSequence element: an ordered list of group references that DocumentRules
 * hands to the broken rule collector when it builds a validation result. The list starts empty, so
 * getGroups returns an empty list when no group element is present.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groupSequenceType")
public class GroupSequenceNode {

	public List<GroupNode> getGroups() {
		return m_groups;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "groups", m_groups);
	}

	@XmlElements({ @XmlElement(name = "group", type = GroupNode.class) })
	private List<GroupNode> m_groups = new ArrayList<GroupNode>();
}
