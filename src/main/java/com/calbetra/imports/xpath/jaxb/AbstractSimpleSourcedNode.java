/*
 * Reads one value from an XML source node for a simple import node. During buildDependencies it
 * compiles the configured xpath and resolves a value adapter; at import time getValueToImport
 * evaluates that xpath against the source and has the adapter turn the result into the value to
 * store. buildDependencies must therefore run before getValueToImport, which uses the expression
 * and adapter it sets. Subclasses supply the value type, which selects the map's default adapter
 * key, and a fallback adapter instance.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.importsexports.adapters.IValueAdapter;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.text.ClassInstantiator;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Simple import node whose value is read from the source through an xpath
 * expression and converted by a value adapter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "simpleSourcedAbstractImportNodeType")
@SuppressWarnings("serial")
@XmlSeeAlso({
    // JAXB needs the concrete subclasses listed here so it can bind elements to this abstract
    // type.
    SimpleBooleanNode.class,
    SimpleDateNode.class,
    SimpleFloatNode.class,
    SimpleIntegerNode.class,
    SimpleStringNode.class,
    SimpleTextNode.class })
public abstract class AbstractSimpleSourcedNode extends AbstractSimpleNode
{
    /**
     *  The location of the import source.
     */
    @XmlAttribute(name = "xpath", required = true)
    private String m_xPathAttr = ".";
    // Compiled form of the xpath attribute, filled by buildDependencies; it stays null if
    // compilation fails, since that error is only logged.
    @XmlTransient
    private XPathExpression m_xPath;
    
    /**
     * Optional key of the adapter to use with this import node.
     */
    @XmlAttribute(name = "adapter", required = false)
    private String m_adapterAttr;
    // Resolved in buildDependencies from the adapter key, falling back to getDefaultValueAdapter
    // when no instance could be created from the key.
    @XmlTransient
    private IValueAdapter m_adapter;

    @Override
    public void buildDependencies(
            XPath xpathFactory,
            ModelConfiguration modelConfig,
            ParserProvider provider,
            ImportMap importMap,
            Set<String> parentKeys)
    {
        super.buildDependencies(xpathFactory, modelConfig, provider, importMap, parentKeys);

        // compile the xpath
        try
        {
            m_xPath = xpathFactory.compile(m_xPathAttr);
        }
        catch (XPathExpressionException ex)
        {
            // A bad expression is logged rather than thrown, so setup of the remaining nodes in
            // the map goes on.
            getLogger().error("Import error in node with xpath={}: xpath could not be resolved:\n", m_xPathAttr, ex);
        }

        // retrieve the adapter
        if(m_adapterAttr == null)
        {
            // default for the valueType
            m_adapterAttr = importMap.getDefaultAdapter(getValueType());
        }
        // At this point the key is either the one given in the map file or the map's default for
        // this node's value type; it is still null when the map declares no default adapter for
        // that type.
        if(m_adapterAttr != null)
        {
            // The key is only a name: the import map's adapter mappings turn it into a class name,
            // and that class is instantiated by name.
            String adapterClassName = importMap.getAdapterClass(m_adapterAttr);
            if(adapterClassName != null)
            {
                m_adapter = (IValueAdapter) ClassInstantiator.instantiate(adapterClassName);
            }
            else
            {
                getLogger().error("no mapping could be found for adapter with key {} in import map {}",
                    m_adapterAttr, importMap);
            }
        }

        // Reached without an adapter when no key applied or the key had no class mapping, so the
        // subclass default is used instead.
        if(m_adapter == null)
        {
            m_adapter = getDefaultValueAdapter();
        }
    }

    /**
     * Returns the default adapter instance to use.
     * @return the default adapter instance to use.
     */
    protected abstract IValueAdapter getDefaultValueAdapter();

    /**
     * The value type to be imported.
     * @return the value type to be imported.
     */
    protected abstract Document.ValueType getValueType();

    @Override
    protected Object getValueToImport(
            Node source,
            ModelConfiguration modelConfig,
            Document model,
            Context activeContext) throws ImportException, ConstraintsException
    {
        Object result = null;
        String sourceValue = null;

        try
        {
            // The first evaluation asks for the XPath result type the adapter requests, and the
            // second reads the plain string value; the adapter's parse receives both results.
            result = m_xPath.evaluate(source, m_adapter.xpathType());
            sourceValue = m_xPath.evaluate(source); // always assume a string here
        }
        catch (XPathExpressionException ex)
        {
            // Evaluation errors are only logged; result then stays null and the method returns
            // null.
            getLogger().error("Import error in node {}: source xpath ({}) could not be resolved:\n",
                    toString(), m_xPathAttr, ex);
        }

        // A null result skips parsing entirely, so parse is never called with a null first
        // argument.
        return result != null ? m_adapter.parse(result, sourceValue) : null;
    }

    
    @Override
    protected String getSource()
    {
        // Reports the raw xpath text as this node's source description.
        return m_xPathAttr;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this, getStateStr());
    }

    @Override
    protected String getStateStr()
    {
        // Adds this node's xpath and adapter key to the parent's state text, which toString and
        // the error log above use.
        return ToStringFormatter.format(
                super.getStateStr(),
                "xpath", m_xPathAttr,
                "adapter", m_adapterAttr);
    }
}
