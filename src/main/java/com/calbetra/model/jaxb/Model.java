/*
 * Root binding of the model document: the JAXB annotations map its elements onto four fields, and
 * the overrides hand them to AbstractModel. An optional part is null, or an empty list, when its
 * element is absent.
 */
package com.calbetra.model.jaxb;

import com.calbetra.model.ModelNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of model.xml: the prototypes, the changed indicator, the transient nodes and the nodes of
 * the global level.
 */
@XmlRootElement(name = "model")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modelType", propOrder = { "m_prototypes", "m_changedIndicatorId", "m_transientNodeIds", "m_nodes" })
public class Model extends AbstractModel {

	// propOrder fixes the element order as prototypes, changedIndicator, the transientNode
	// elements, then the nodes; it lists field names, so renaming a field means changing propOrder
	// too.
	@XmlElement(name = "prototypes", required = false)
	private PrototypesNode m_prototypes;

	/**
	 * The value node set to true whenever another value of a document changes.
	 */
	@XmlElement(name = "changedIndicator", required = false)
	private String m_changedIndicatorId;

	// One transientNode element per id, in document order; the list is empty when none are given.
	@XmlElement(name = "transientNode", required = false)
	private List<String> m_transientNodeIds = new ArrayList<String>();

	// The element name chooses the node class; global nodes may be values, functions, conditional
	// references, or tables of the three kinds.
	@XmlElements({
		@XmlElement(name = "boolean", type = BooleanNode.class),
		@XmlElement(name = "string", type = StringNode.class),
		@XmlElement(name = "text", type = TextNode.class),
		@XmlElement(name = "integer", type = IntegerNode.class),
		@XmlElement(name = "float", type = FloatNode.class),
		@XmlElement(name = "date", type = DateNode.class),
		@XmlElement(name = "function", type = FunctionNode.class),
		@XmlElement(name = "conditionalReference", type = ConditionalReferenceNode.class),
		@XmlElement(name = "table", type = TableNode.class),
		@XmlElement(name = "dictionary", type = DictionaryTableNode.class),
		@XmlElement(name = "merge", type = MergeTableNode.class)
	})
	private List<AbstractNode> m_nodes = new ArrayList<AbstractNode>();

	@Override
	protected List<? extends ModelNode> getNodes() {
		return m_nodes;
	}

	@Override
	protected AbstractPrototypesNode getPrototypesNode() {
		// Null when the document has no prototypes element.
		return m_prototypes;
	}

	@Override
	public String getChangedIndicatorId() {
		return m_changedIndicatorId;
	}

	@Override
	public Iterable<String> getTransientNodesIds() {
		return m_transientNodeIds;
	}
}
