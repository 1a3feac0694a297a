/*
 * Binds the prototypes element: each child becomes a node of the class its element name selects,
 * and getPrototypes hands them to AbstractPrototypesNode as an array in document order. Only value
 * and table nodes can be prototypes; function, conditionalReference and merge elements are not
 * bound here.
 */
package com.calbetra.model.jaxb;

import com.calbetra.model.ModelNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The prototypes element of model.xml: one node per node type, whose settings the nodes of that
 * type take when they do not set them themselves.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "prototypesType")
public class PrototypesNode extends AbstractPrototypesNode {

	@XmlElements({
		@XmlElement(name = "boolean", type = BooleanNode.class),
		@XmlElement(name = "string", type = StringNode.class),
		@XmlElement(name = "text", type = TextNode.class),
		@XmlElement(name = "integer", type = IntegerNode.class),
		@XmlElement(name = "float", type = FloatNode.class),
		@XmlElement(name = "date", type = DateNode.class),
		@XmlElement(name = "table", type = TableNode.class),
		@XmlElement(name = "dictionary", type = DictionaryTableNode.class)
	})
	private List<AbstractNode> m_prototypeNodes = new ArrayList<AbstractNode>();

	@Override
	protected ModelNode[] getPrototypes() {
		// A new array on every call, sized to the list; an empty prototypes element gives an empty
		// array.
		return m_prototypeNodes.toArray(new ModelNode[m_prototypeNodes.size()]);
	}
}
