/*
 * Binds a table element: each child element becomes a node of the class its name selects, and
 * getChildren exposes them in document order as a read-only view. Table, dictionary and merge are
 * among the accepted elements, so tables nest as deep as the document goes.
 */
package com.calbetra.model.jaxb;

import com.calbetra.model.ModelNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Table node: rows of the nodes it declares, its columns. Tables may be nested.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tableType")
public class TableNode extends AbstractTableNode {

    /**
     * The same element names as the global nodes of Model, so any node allowed at the top is also
     * allowed inside a table.
     */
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
    private List<AbstractNode> m_children = new ArrayList<AbstractNode>();

    @Override
    public List<ModelNode> getChildren() {
        // The view follows the list but rejects changes made through it.
        return Collections.<ModelNode>unmodifiableList(m_children);
    }
}
