/*
 * Declares the three setters an adapter receives before it is used.
 */
package com.calbetra.model.adapter;

import com.calbetra.data.Document;
import com.calbetra.model.ModelConfiguration;

import java.util.Map;

/**
 * Adapts the model of a version for a view (adapters.xml). It is created by class name, then
 * given its parameters, the model and the document, in that order.
 */
public interface IModelAdapter {

	/**
	 * Receives the parameters configured for the adapter in adapters.xml.
	 */
	void applyParameters(Map<String, String> parameters);

	void setModel(ModelConfiguration model);

	void setContext(Document document);
}
