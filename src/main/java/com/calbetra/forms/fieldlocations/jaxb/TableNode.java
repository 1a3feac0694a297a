/*
 * Binds a table element of a location: the table's model id, an optional value context and its
 * nested field elements as columns. initialize parses the context with SimpleModelNode's shared
 * parser and then initializes each column, so the columns' contexts are only available after the
 * table is initialized. The table counts for a purpose when at least one column does. It
 * contributes its own id and then every column id to model-id collection.
 */
package com.calbetra.forms.fieldlocations.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.fieldlocations.FieldLocationsMapBase;
import com.calbetra.forms.fieldlocations.LocationNode;
import com.calbetra.forms.fieldlocations.LocationPurpose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A table shown in a location, with the columns shown of it. The id is the table's model id; the
 * value context, when given, is the context whose entries are listed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locationTableType")
public class TableNode implements LocationNode, AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlAttribute(name = "valueContext", required = false)
	private String m_valueContextAttr;

	/**
	 * Each nested field element becomes a SimpleModelNode column; with no field elements the list
	 * stays empty.
	 */
	@XmlElements(@XmlElement(name = "field", type = SimpleModelNode.class))
	private List<SimpleModelNode> m_modelNodes = new ArrayList<SimpleModelNode>();

	/**
	 * Null until initialize, and stays null when the attribute is absent or is not valid JSON.
	 */
	@XmlTransient
	private Context m_valueContext;

	@Override
	public String getId() {
		return m_id;
	}

	public Context getValueContext() {
		return m_valueContext;
	}

	public List<SimpleModelNode> getModelNodes() {
		return m_modelNodes;
	}

	@Override
	public void initialize(FieldLocationsMapBase map) {
		m_valueContext = SimpleModelNode.parseValueContext(this, m_id, m_valueContextAttr);
		for (SimpleModelNode node : m_modelNodes) {
			node.initialize(map);
		}
	}

	@Override
	public boolean isUsedForPurpose(LocationPurpose purpose) {
		// Stops at the first column that counts; a table without columns therefore never counts
		// for any purpose.
		for (SimpleModelNode node : m_modelNodes) {
			if (node.isUsedForPurpose(purpose)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void collectModelIds(Collection<String> modelIds) {
		// The table id goes in before the column ids, so with a List collector a table T with
		// columns a and b adds T, a, b in that order.
		modelIds.add(m_id);
		for (SimpleModelNode node : m_modelNodes) {
			node.collectModelIds(modelIds);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "valueContext", m_valueContextAttr);
	}
}
