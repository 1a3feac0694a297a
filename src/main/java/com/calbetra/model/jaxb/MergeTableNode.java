/*
 * Binds a merge table element: its column elements become value nodes and its sourceTable elements
 * become row providers, both kept in document order. The superclass reads them only through
 * getColumns and getRowProviders, which hand out read-only views of the same lists.
 */
package com.calbetra.model.jaxb;

import com.calbetra.model.ExpressionOwner;
import com.calbetra.model.RowProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Merge table node: read-only rows gathered from other tables by its row providers, in their
 * order; its columns are value nodes whose expressions each provider may replace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mergeTableType")
public class MergeTableNode extends AbstractMergeTableNode {

    /**
     * The element name picks the column class; an element not listed here is not bound as a
     * column.
     */
    @XmlElements({
        @XmlElement(name = "boolean", type = BooleanNode.class),
        @XmlElement(name = "string", type = StringNode.class),
        @XmlElement(name = "text", type = TextNode.class),
        @XmlElement(name = "integer", type = IntegerNode.class),
        @XmlElement(name = "float", type = FloatNode.class),
        @XmlElement(name = "date", type = DateNode.class),
        @XmlElement(name = "function", type = FunctionNode.class)
    })
    private List<AbstractSimpleValueNode<?>> m_columns = new ArrayList<AbstractSimpleValueNode<?>>();

    /**
     * sourceTable is the only kind of row provider this element accepts.
     */
    @XmlElements({
        @XmlElement(name = "sourceTable", type = MergeSourceTable.class)
    })
    private List<AbstractMergeRowProvider> m_rowProviders = new ArrayList<AbstractMergeRowProvider>();

    @Override
    protected List<ExpressionOwner> getColumns() {
        // A view, not a copy: it follows the list but refuses changes, and the type hint widens
        // the element type to ExpressionOwner.
        return Collections.<ExpressionOwner>unmodifiableList(m_columns);
    }

    @Override
    protected List<RowProvider> getRowProviders() {
        return Collections.<RowProvider>unmodifiableList(m_rowProviders);
    }
}
