/*
 * Adds to ImportMap the model binding step and two tables from key to class name. Subclasses set
 * the tables, then buildDependencies binds the map to the model, and getAdapterClass and
 * getImporterClass resolve the keys that nodes name.
 */
package com.calbetra.imports;

import com.calbetra.expression.ParserProvider;
import com.calbetra.model.ModelConfiguration;

import java.util.Properties;

/**
 * An import map whose nodes are bound to the model of its own version and compiled with the
 * version's expression parser. Its nodes name value adapters and custom importers by key; the keys
 * are resolved through the version's importexport-adapter-mappings and
 * importexport-xpath-importer-mappings.
 */
public abstract class ExpressionImportMap extends ImportMap
{
    /**
     * Start empty, so lookups made before a setter runs return null rather than failing.
     */
    private Properties m_adapterClassMappings = new Properties();
    private Properties m_importerClassMappings = new Properties();

    /**
     * Binds the map to the model; runs after initialize and before any import.
     */
    public abstract void buildDependencies(ModelConfiguration modelConfig, ParserProvider provider);

    protected void setAdapterClassMappings(Properties adapterClassMappings)
    {
        // A null argument is replaced by an empty table, so the field is never null.
        m_adapterClassMappings = adapterClassMappings != null ? adapterClassMappings : new Properties();
    }

    protected void setImporterClassMappings(Properties importerClassMappings)
    {
        m_importerClassMappings = importerClassMappings != null ? importerClassMappings : new Properties();
    }

    /**
     * @return the class name of the value adapter with this key, or null
     */
    public String getAdapterClass(String adapterKey)
    {
        // A null key returns null up front, since Properties does not accept a null key.
        return adapterKey == null ? null : m_adapterClassMappings.getProperty(adapterKey);
    }

    /**
     * @return the class name of the custom importer with this key, or null
     */
    public String getImporterClass(String importerKey)
    {
        return importerKey == null ? null : m_importerClassMappings.getProperty(importerKey);
    }
}
