/*
 * Binds one adapter element of adapters.xml and takes its id, mapping class and parameters from
 * MappingNode; configure passes those parameters to an adapter instance.
 */
package com.calbetra.model.adapter.jaxb;

import com.calbetra.mappings.jaxb.MappingNode;
import com.calbetra.model.adapter.IModelAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One adapter of adapters.xml: its id, the adapter class and the parameters handed to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modelAdapterType")
public class ModelAdapterConfig extends MappingNode {

	/**
	 * Hands the configured parameters to a new adapter of the mapped class.
	 */
	public void configure(IModelAdapter adapter) {
		// Only the parameters are passed here; setModel and setContext are left to the caller.
		adapter.applyParameters(getParameters());
	}
}
