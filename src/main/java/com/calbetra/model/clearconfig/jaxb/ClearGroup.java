/*
 * Binds one group element: a required id attribute and its node children, kept in document order.
 */
package com.calbetra.model.clearconfig.jaxb;

import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The nodes cleared together, in the order they are cleared.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clearGroupType")
public class ClearGroup {

	public String getId() {
		return m_id;
	}

	/**
	 * Returns the field itself, not a copy, so changes made through it change the group.
	 */
	public List<ClearNode> getNodes() {
		return m_nodes;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "nodes", m_nodes);
	}

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * Starts empty, so a group with no node elements gives an empty list rather than null.
	 */
	@XmlElements({ @XmlElement(name = "node", type = ClearNode.class) })
	private List<ClearNode> m_nodes = new ArrayList<ClearNode>();
}
