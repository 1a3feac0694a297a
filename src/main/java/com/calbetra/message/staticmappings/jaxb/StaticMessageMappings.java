/*
 * Loads a static mapping file, indexes its mappings by id in initialize, and in buildDependencies
 * checks only that each one has a text key. getMessageMapping reads the index, so lookups find
 * nothing before initialize. A mapping without a text key is still indexed and returned.
 */
package com.calbetra.message.staticmappings.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a static message mapping file: texts of ids given as a message key.
 */
@XmlRootElement(name = "staticMessageMappings")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "staticMessageMappingsType")
public class StaticMessageMappings implements IInitializable, Configuration, AdapterBase {

	@XmlElement(name = "messageMapping", type = StaticMessageMapping.class, required = false)
	private List<StaticMessageMapping> m_mappings = new ArrayList<StaticMessageMapping>();

	@XmlTransient
	private Map<String, StaticMessageMapping> m_index = new HashMap<String, StaticMessageMapping>();

	/**
	 * Indexes the mappings by id. Of two mappings with one id the later one is kept.
	 */
	@Override
	public void initialize() {
		// Clearing first makes initialize repeatable without stale ids.
		m_index.clear();
		for (StaticMessageMapping mapping : m_mappings) {
			// put hands back the replaced mapping, which flags a duplicate. For two mappings with
			// id "limit", the second wins.
			if (m_index.put(mapping.getId(), mapping) != null) {
				getLogger().error("Message id {} is mapped twice; the later mapping is used", mapping.getId());
			}
		}
	}

	/**
	 * A mapping refers to nothing else of the version: only a mapping without a text key is
	 * reported.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// The parser provider is not used, since nothing here is compiled.
		for (StaticMessageMapping mapping : m_mappings) {
			if (mapping.getTextKey() == null) {
				getLogger().error("Message mapping {} of version {} has no text key", mapping.getId(), context.getVersion());
			}
		}
	}

	/**
	 * The mapping of the id, or null.
	 */
	public StaticMessageMapping getMessageMapping(String id) {
		// For a duplicate id this returns the mapping listed last.
		return m_index.get(id);
	}
}
