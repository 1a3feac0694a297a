/*
 * Base of group and table nodes. JAXB unmarshals the child elements into one list, choosing each
 * type by element name. buildDependencies compiles the node's own xpath and then binds every child
 * with this node's category keys, and collectCategories walks the same tree depth first.
 * Subclasses use getXPath to select the source nodes their children are evaluated against.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.imports.xpath.ImportNode;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

/**
 * Import node with child nodes, whose xpath selects the source node(s) the children are evaluated
 * against.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parentAbstractImportNodeType")
@XmlSeeAlso({ GroupNode.class, TableNode.class })
public abstract class AbstractParentImportNode extends AbstractImportNode
{
    @XmlAttribute(name = "xpath", required = true)
    private String m_xPathAttr;
    // Set in buildDependencies and left null when the xpath does not compile.
    @XmlTransient
    private XPathExpression m_xPath;

    // The element name picks the Java type, so a new node kind needs an entry here before it can
    // appear in a map.
    @XmlElements({
        @XmlElement(name = "group", type = GroupNode.class),
        @XmlElement(name = "table", type = TableNode.class),
        @XmlElement(name = "boolean", type = SimpleBooleanNode.class),
        @XmlElement(name = "date", type = SimpleDateNode.class),
        @XmlElement(name = "float", type = SimpleFloatNode.class),
        @XmlElement(name = "integer", type = SimpleIntegerNode.class),
        @XmlElement(name = "string", type = SimpleStringNode.class),
        @XmlElement(name = "text", type = SimpleTextNode.class),
        @XmlElement(name = "importer", type = CustomImporterNode.class),
        @XmlElement(name = "category", type = CategoryNode.class)
    })
    private List<ImportNode> m_children = new ArrayList<ImportNode>();

    /**
     * Compiles the xpath, then builds the children with the node's category keys.
     */
    @Override
    public void buildDependencies(XPath xpathFactory, ModelConfiguration modelConfig, ParserProvider provider,
            ImportMap importMap, Set<String> parentKeys)
    {
        // Runs first, so getCategoryKeys already holds this node's keys when the children are
        // built below.
        super.buildDependencies(xpathFactory, modelConfig, provider, importMap, parentKeys);
        try
        {
            m_xPath = xpathFactory.compile(m_xPathAttr);
        }
        catch (XPathExpressionException ex)
        {
            // The error is only logged. Building goes on, the children are still bound, and
            // getXPath then returns null.
            getLogger().error("Import error in node with xpath={}: xpath could not be resolved:\n", m_xPathAttr, ex);
        }
        for (ImportNode child : m_children)
        {
            // Children receive the full key set, so categories nest. For example, a child inside
            // category a that references b belongs to both.
            child.buildDependencies(xpathFactory, modelConfig, provider, importMap, getCategoryKeys());
        }
    }

    @Override
    public void collectCategories(Set<String> declaredIds, Collection<String> sequence, Map<String, CategoryNode> index)
    {
        // Own references come first, then each child in list order, so whatever the children add
        // to sequence keeps declaration order.
        super.collectCategories(declaredIds, sequence, index);
        for (ImportNode child : m_children)
        {
            child.collectCategories(declaredIds, sequence, index);
        }
    }

    /**
     * @return the compiled xpath of the node; null if it did not compile
     */
    protected XPathExpression getXPath()
    {
        return m_xPath;
    }

    /**
     * @return the live list of child nodes
     */
    public List<ImportNode> getChildren()
    {
        // Callers get the list itself, not a copy, so changing it changes which children are built
        // and visited.
        return m_children;
    }

    @Override
    public String toString()
    {
        // Shows only the child count, keeping the output short for large maps.
        return ToStringFormatter.format(this, "xpath", m_xPathAttr, "children", m_children.size());
    }
}
