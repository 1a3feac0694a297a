/*
 * Base for nodes that own child field exporters. JAXB fills the child list from the element names
 * table, boolean, date, float, integer, string, year and reference, each mapped to its own node
 * class. buildDependencies compiles this node's condition and then walks down the tree so each
 * child compiles its own; this has to happen before any condition takes effect, since m_condition
 * is not unmarshalled and stays null until then.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.exports.scantax.ScantaxNodeExporter;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Abstrakte Baseklasse für Scantax-Knoten welche ebenfalls Nachfolger
 * {@link ScantaxNodeExporter} haben.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstactScanTaxParentNodeType")
public abstract class AbstractScantaxParentNode extends AbstractScantaxNode {

    /** Sub-Knoten. */
    @XmlElements(value = {
            @XmlElement(name = "table", type = TableNode.class),
            @XmlElement(name = "boolean", type = BooleanNode.class),
            @XmlElement(name = "date", type = DateNode.class),
            @XmlElement(name = "float", type = FloatNode.class),
            @XmlElement(name = "integer", type = IntegerNode.class),
            @XmlElement(name = "string", type = StringNode.class),
            @XmlElement(name = "year", type = YearNode.class),
            @XmlElement(name = "reference", type = ReferenceNode.class) })
    private List<ScantaxNodeExporter> m_children = new ArrayList<ScantaxNodeExporter>();

    /**
     * @return unmodifiyable List, da ScantaxParentNode diese List nur einlesen
     *         sollen.
     */
    public List<ScantaxNodeExporter> getChildren() {
        // Callers get a read-only view, so the list can only be changed by JAXB or by this class.
        return Collections.unmodifiableList(m_children);
    }

    /**
     * Compiles the condition, then builds the children.
     */
    public void buildDependencies(ModelConfiguration model, ExpressionParser parser) {
        m_condition = ExpressionCompiler.compileExpression(model, parser, m_conditionAttribute);
        // Child conditions are compiled after this node's own, in list order.
        for (ScantaxNodeExporter child : getChildren()) {
            child.buildDependencies(model, parser);
        }
    }
}
