/*
 * Holds the adapters read from adapters.xml and serves them by id. JAXB fills the list, and
 * initialize must then run to build the id index. getAdapter reads that map and throws a
 * NullPointerException if it is called before the map exists. buildDependencies only checks, by
 * loading each mapping class, that the class implements IModelAdapter; it logs errors and removes
 * no entries.
 */
package com.calbetra.model.adapter.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.adapter.IModelAdapter;

import java.util.ArrayList;
import java.util.HashMap;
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
 * Root of adapters.xml. initialize() builds the index that getAdapter reads.
 */
@XmlRootElement(name = "adapters")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modelAdaptersType")
public class ModelAdaptersConfig implements IInitializable, Configuration, AdapterBase {

	/**
	 * With a duplicate id the later adapter wins.
	 */
	@Override
	public void initialize() {
		// A new map is built on each call, so running initialize again after the list changes
		// gives a fresh index.
		m_adaptersIndex = new HashMap<String, ModelAdapterConfig>();
		for (ModelAdapterConfig adapter : m_adapters) {
			m_adaptersIndex.put(adapter.getId(), adapter);
		}
	}

	/**
	 * Reports the adapters whose class cannot be loaded or is no IModelAdapter.
	 */
	@Override
	public void buildDependencies(BuildContext buildContext, ParserProvider parserProvider) {
		for (ModelAdapterConfig adapter : m_adapters) {
			try {
				// Class.forName loads and initializes the class. LinkageError is caught as well,
				// because a failing static initializer or a missing dependency raises
				// ExceptionInInitializerError or NoClassDefFoundError rather than
				// ClassNotFoundException.
				if (!IModelAdapter.class.isAssignableFrom(Class.forName(adapter.getMappingClass()))) {
					getLogger().error("adapter '{}' in version {}: class '{}' is not an {}", adapter.getId(), buildContext,
							adapter.getMappingClass(), IModelAdapter.class.getName());
				}
			} catch (ClassNotFoundException | LinkageError e) {
				// The error is only logged: the adapter stays in the list and in the index, and
				// getAdapter still returns it.
				getLogger().error("adapter '{}' in version {}: class '{}' cannot be loaded", adapter.getId(), buildContext,
						adapter.getMappingClass(), e);
			}
		}
	}

	/**
	 * Null when no adapter has the id.
	 */
	public ModelAdapterConfig getAdapter(String id) {
		return m_adaptersIndex.get(id);
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "adapters", m_adapters);
	}

	@XmlElements({ @XmlElement(name = "adapter", type = ModelAdapterConfig.class) })
	private List<ModelAdapterConfig> m_adapters = new ArrayList<ModelAdapterConfig>();

	@XmlTransient
	private Map<String, ModelAdapterConfig> m_adaptersIndex;
}
