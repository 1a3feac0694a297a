/*
 * Holds the list of model node ids that an import transfer covers. initialize trims the raw ids
 * read from XML into m_nodeIds, buildDependencies then drops ids the model does not know, and
 * getNodeIds exposes the result read-only.
 */
package com.calbetra.importtransfer.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of import-transfer.xml: the model nodes whose values an import transfers from the imported
 * document, in transfer order.
 */
@XmlRootElement(name = "importTransfer")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "importTransferType")
public class ImportTransferConfig implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	@XmlElements(@XmlElement(name = "node", type = String.class))
	private List<String> m_nodeAttrs = new ArrayList<String>();

	@XmlTransient
	private List<String> m_nodeIds = new ArrayList<String>();

	@Override
	public void initialize() {
		// Cleared first so a second initialize does not append the ids again.
		m_nodeIds.clear();
		for (String node : m_nodeAttrs) {
			m_nodeIds.add(node.trim());
		}
	}

	/**
	 * A node the model does not have is logged and dropped.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		ModelConfiguration model = context.getModel();
		// Without a model nothing is checked and every id is kept.
		if (model == null) {
			return;
		}
		// Iterates over a copy because removing from the list being iterated would throw
		// ConcurrentModificationException; a repeated bad id is removed once for each of its
		// copies, so all of its occurrences go.
		for (String nodeId : new ArrayList<String>(m_nodeIds)) {
			if (model.getNode(nodeId, true) == null) {
				getLogger().error("import transfer: no node '{}' in model {}", nodeId, model.getMajorVersion());
				m_nodeIds.remove(nodeId);
			}
		}
	}

	public List<String> getNodeIds() {
		return Collections.unmodifiableList(m_nodeIds);
	}
}
