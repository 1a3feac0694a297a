/*
 * Reads a mappings file into MappingNode entries and indexes them by id. initialize must run
 * before getMapping, since it creates the index. buildDependencies only checks that each named
 * class loads and never removes an entry.
 */
package com.calbetra.mappings.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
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
 * Root of a mapping file (enum-mappings.xml, action-model-mappings.xml,
 * action-view-mappings.xml). initialize() builds the index that getMapping reads.
 */
@XmlRootElement(name = "mappings")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mappingsType")
public class MappingsNode implements IInitializable, Configuration, AdapterBase {

	/**
	 * Indexes the mappings by id; with a duplicate id the later mapping wins and the clash is
	 * logged.
	 */
	@Override
	public void initialize() {
		// A LinkedHashMap keeps the order of first appearance: a duplicate id replaces the value
		// but keeps its original position.
		m_mappingsIndex = new LinkedHashMap<String, MappingNode>();
		for (MappingNode mapping : m_mappings) {
			// put returns the previous mapping for the id, which is non-null only on a duplicate.
			if (m_mappingsIndex.put(mapping.getId(), mapping) != null) {
				getLogger().error("mapping id '{}' is defined more than once; the last one is used", mapping.getId());
			}
		}
	}

	/**
	 * Checks that every mapped class can be loaded; a missing class is logged and its mapping
	 * stays in place.
	 */
	@Override
	public void buildDependencies(BuildContext buildContext, ParserProvider parserProvider) {
		for (MappingNode mapping : m_mappings) {
			try {
				// Class.forName also initializes the class, so its static initializers run here; a
				// failure there arrives as a LinkageError and is logged like a missing class.
				Class.forName(mapping.getMappingClass());
			} catch (ClassNotFoundException | LinkageError e) {
				getLogger().error("mapping '{}' in version {} names class '{}', which cannot be loaded", mapping.getId(),
						buildContext, mapping.getMappingClass(), e);
			}
		}
	}

	/**
	 * Null when no mapping has the id.
	 */
	public MappingNode getMapping(String id) {
		// Before initialize has run, the index is null and this throws NullPointerException.
		return m_mappingsIndex.get(id);
	}

	/**
	 * All mappings, in file order.
	 */
	public List<MappingNode> getMappings() {
		// A read-only view over the unindexed list, so a duplicate id appears here once per
		// occurrence.
		return Collections.unmodifiableList(m_mappings);
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "mappings", m_mappings);
	}

	@XmlElements({ @XmlElement(name = "mapping", type = MappingNode.class) })
	private List<MappingNode> m_mappings = new ArrayList<MappingNode>();

	@XmlTransient
	private Map<String, MappingNode> m_mappingsIndex;
}
