/*
 * Reads the enumerations of a version from XML and finds them by id. initialize builds the id
 * index, and getEnumeration runs it lazily when it has not run yet. buildDependencies hands the
 * build context, its model and a parser to every enumeration, so that their conditions and text
 * parameters are compiled.
 */
package com.calbetra.model.enumeration.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.enumeration.EnumerationRegistry;
import com.calbetra.model.enumeration.IEnumerationNode;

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
 * Root of enums.xml: the enumerations of a version, found by id. buildDependencies runs before the
 * model's, so the model nodes referenced by entry conditions must already be known to the model.
 */
@XmlRootElement(name = "enumerations")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enumerationsType")
public class Enumerations implements EnumerationRegistry, Configuration, IInitializable, AdapterBase {

	@XmlElement(name = "enumeration", type = EnumerationNode.class)
	private List<EnumerationNode> m_enumerations = new ArrayList<EnumerationNode>();

	/**
	 * Null until initialize runs. It holds only enumerations that have an id.
	 */
	@XmlTransient
	private Map<String, EnumerationNode> m_index;

	/**
	 * Indexes the enumerations by id. Of two enumerations with the same id the first is kept.
	 */
	@Override
	public void initialize() {
		// Filled in a local map and assigned at the end, so the field never holds a partial index.
		Map<String, EnumerationNode> index = new HashMap<String, EnumerationNode>();
		for (EnumerationNode enumeration : m_enumerations) {
			if (enumeration.getId() == null) {
				getLogger().error("an enumeration without id is ignored");
			} else if (index.containsKey(enumeration.getId())) {
				// Later duplicates are left out of the index but stay in m_enumerations, so they
				// still go through buildDependencies.
				getLogger().error("enumeration {} is defined more than once; the first definition is used", enumeration.getId());
			} else {
				index.put(enumeration.getId(), enumeration);
			}
		}
		m_index = index;
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// The model may be null. Enumerations then build their entries without expressions and log
		// the entries that have some.
		ModelConfiguration model = context.getModel();
		// A missing provider gives a null parser, which also keeps the entries from compiling
		// their expressions.
		ExpressionParser parser = parserProvider == null ? null : parserProvider.getParser();
		for (EnumerationNode enumeration : m_enumerations) {
			// Every enumeration is built, including those left out of the index.
			enumeration.buildDependencies(context, model, parser);
		}
	}

	@Override
	public IEnumerationNode getEnumeration(String id) {
		// Indexes lazily for callers that come before initialize. An unknown or null id gives
		// null.
		if (m_index == null) {
			initialize();
		}
		return m_index.get(id);
	}
}
