/*
 * Imports a value through a pluggable importer class instead of an xpath. buildDependencies
 * resolves the mapping key to a class name through the import map, instantiates that class and
 * indexes the param children into a key/value map; the importer must then validate and init itself
 * with that map. At import time getValueToImport passes the source node, model, target and the
 * same map to the importer. If validation fails the node keeps no importer and imports null.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.commons.jaxb.ParamNode;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.imports.xpath.customimporters.ICustomImporter;
import com.calbetra.expression.ParserProvider;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.text.ClassInstantiator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * An import node that delegates the import of its value to a custom importer,
 * looked up by its mapping key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "importerType")
@SuppressWarnings("serial")
public class CustomImporterNode extends AbstractSimpleNode
{
    /**
     * Custom importer params.
     */
    @XmlElements({
        // Each param element becomes a ParamNode; loadImporter copies them into m_paramsIndex.
        @XmlElement(name = "param", type = ParamNode.class),
    })
    private List<ParamNode> m_params = new ArrayList<ParamNode>();
    /**
     * Key/value view of m_params built in loadImporter; it is the map given to validate, init and
     * importValue.
     */
    @XmlTransient
    private HashMap<String,String> m_paramsIndex;

    /**
     * Mapping key of the custom importer this node uses.
     */
    @XmlAttribute(name = "mappingKey", required = true)
    private String m_importerAttr;
    /**
     * Null until loadImporter succeeds, and set back to null when the importer rejects its
     * parameters.
     */
    @XmlTransient
    private ICustomImporter m_importer;

    @Override
    public void buildDependencies(XPath xpathFactory, ModelConfiguration modelConfig, ParserProvider provider,
            ImportMap importMap, Set<String> parentKeys)
    {
        super.buildDependencies(xpathFactory, modelConfig, provider, importMap, parentKeys);
        loadImporter(xpathFactory, modelConfig, provider, importMap, parentKeys);
    }

    protected void loadImporter(XPath xpathFactory, ModelConfiguration modelConfig, ParserProvider provider, ImportMap importMap, Set<String> parentKeys)
    {
        try
        {
            // A key without a class mapping only logs an error; the node then has no importer and
            // getValueToImport returns null.
            String importerClassName = importMap.getImporterClass(m_importerAttr);
            if(importerClassName != null)
            {
                m_importer = (ICustomImporter) ClassInstantiator.instantiate(importerClassName);

                // index all defined params
                if(m_params != null)
                {
                    m_paramsIndex = new HashMap<String, String>();
                    for(ParamNode param : m_params)
                    {
                        // HashMap.put overwrites, so a repeated key keeps the value of its last
                        // param.
                        m_paramsIndex.put(param.getKey(), param.getValue());
                    }
                }

                // validate the instantiated importer with these parameters
                if(!m_importer.validate(m_paramsIndex))
                {
                    // kill the importer
                    m_importer = null;
                }

                // now init the importer
                if(m_importer != null)
                {
                    // Only an importer that accepted its parameters reaches init, and it receives
                    // the same map that validate checked.
                    m_importer.init(xpathFactory, modelConfig, provider, m_paramsIndex);
                }
            }
            else
            {
                getLogger().error("no mapping could be found for custom importer with key {} in import map ", m_importerAttr, importMap);
            }
        }
        catch(Throwable ex)
        {
            // Any Throwable, including errors raised while instantiating the class, is logged here
            // rather than thrown, so setup of the rest of the map is not interrupted.
            getLogger().error("error creating custom importer {}", m_importerAttr, ex);
        }
    }

    @Override
    protected Object getValueToImport(
            Node source,
            ModelConfiguration modelConfig,
            Document model,
            Context activeContext) throws ImportException, ConstraintsException
    {
        try
        {
            // Without an importer the node yields null; otherwise the importer gets the target and
            // the parameter map prepared in loadImporter.
            return m_importer == null
                ? null
                : m_importer.importValue(source, modelConfig, model, activeContext, getTarget(), m_paramsIndex);
        }
        catch(ImportException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            // Other exceptions are logged with the target and importer key and turned into a null
            // value instead of being thrown.
            getLogger().error("Could not import to '{}' with custom importer {}", getTarget(), m_importerAttr, ex);
            return null;
        }
    }

    @Override
    protected String getSource()
    {
        // Falls back to the interface name when no importer exists, so the source description is
        // never null.
        return m_importer == null
            ? ICustomImporter.class.getName()
            : m_importer.getClass().getName();
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this, getStateStr());
    }

    @Override
    protected String getStateStr()
    {
        return ToStringFormatter.format(
                super.getStateStr(),
                "importer", m_importerAttr);
    }
}
