/*
 * A JAXB-bound entry of a mapping file: the id and class attributes plus param child elements,
 * whose values getParameters turns into a map on each call.
 */
package com.calbetra.mappings.jaxb;

import com.calbetra.commons.jaxb.ParamNode;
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
 * Maps an id to the class that implements it and the parameters that configure it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mappingType")
public class MappingNode {

	public String getId() {
		return m_id;
	}

	/**
	 * Fully qualified name of the implementing class.
	 */
	public String getMappingClass() {
		return m_mappingClass;
	}

	/**
	 * The params as a new key/value map; with duplicate keys the later value wins.
	 */
	public Map<String, String> getParameters() {
		return ParamNode.toMap(m_params);
	}

	@Override
	public String toString() {
		// Calls getParameters, so each toString builds a fresh map of the params.
		return ToStringFormatter.format(this, "id", m_id, "class", m_mappingClass, "params", getParameters());
	}

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlAttribute(name = "class", required = true)
	private String m_mappingClass;

	/**
	 * Raw param elements in file order; duplicate keys are resolved only when toMap builds the
	 * map.
	 */
	@XmlElements({ @XmlElement(name = "param", type = ParamNode.class) })
	private List<ParamNode> m_params = new ArrayList<ParamNode>();
}
