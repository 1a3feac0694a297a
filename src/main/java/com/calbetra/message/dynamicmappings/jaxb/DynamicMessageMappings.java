/*
 * Reads a list of DynamicMessageMapping entries and serves them by id. initialize fills m_index
 * from the list, and buildDependencies compiles every mapping's params against the version's
 * model. getMessageMapping reads the index, so lookups find nothing until initialize has run.
 */
package com.calbetra.message.dynamicmappings.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;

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
 * Root of the dynamic message mapping files (message-mappings.xml, entity-label-mappings.xml,
 * entity-description-mappings.xml).
 */
@XmlRootElement(name = "dynamicMessageMappings")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dynamicMessageMappingsType")
public class DynamicMessageMappings implements IInitializable, Configuration, AdapterBase {

	@XmlElement(name = "messageMapping", type = DynamicMessageMapping.class, required = false)
	private List<DynamicMessageMapping> m_mappings = new ArrayList<DynamicMessageMapping>();

	/**
	 * Created with the field, so a lookup before initialize returns null instead of failing.
	 */
	@XmlTransient
	private Map<String, DynamicMessageMapping> m_index = new HashMap<String, DynamicMessageMapping>();

	/**
	 * Indexes the mappings by id. Of two mappings with one id the later one is kept.
	 */
	@Override
	public void initialize() {
		// Cleared so a repeated initialize keeps no ids that have left the list.
		m_index.clear();
		for (DynamicMessageMapping mapping : m_mappings) {
			if (m_index.put(mapping.getId(), mapping) != null) {
				getLogger().error("Message id {} is mapped twice; the later mapping is used", mapping.getId());
			}
		}
	}

	/**
	 * Compiles the parameters of every mapping against the version's model.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		ModelConfiguration model = context.getModel();
		if (model == null) {
			getLogger().error("Version {} has no model: the parameters of the message mappings cannot be compiled",
					context.getVersion());
			// Without a model every mapping stays uncompiled; the index built by initialize is
			// unaffected.
			return;
		}
		for (DynamicMessageMapping mapping : m_mappings) {
			// Every mapping is compiled, including one shadowed in the index by a later duplicate.
			mapping.buildDependencies(model, parserProvider.getParser());
		}
	}

	/**
	 * The mapping of the id, or null.
	 */
	public DynamicMessageMapping getMessageMapping(String id) {
		return m_index.get(id);
	}
}
