package com.calbetra.exports.xpath.jaxb;

import java.util.Properties;

/**
 * The class mappings exports of a version resolve keys with: value adapters by key
 * (importexport-adapter-mappings) and custom exporters by key
 * (importexport-xpath-exporter-mappings). The version fills it when it attaches.
 */
public class ExportMapping
{
    private Properties m_adapterClassMappings = new Properties();
    private Properties m_exporterClassMappings = new Properties();

    public void setAdapterClassMappings(Properties adapterClassMappings)
    {
        m_adapterClassMappings = adapterClassMappings != null ? adapterClassMappings : new Properties();
    }

    public void setExporterClassMappings(Properties exporterClassMappings)
    {
        m_exporterClassMappings = exporterClassMappings != null ? exporterClassMappings : new Properties();
    }

    /**
     * @return the class name of the value adapter with this key, or null
     */
    public String getAdapterClass(String adapterKey)
    {
        return adapterKey == null ? null : m_adapterClassMappings.getProperty(adapterKey);
    }

    /**
     * @return the class name of the custom exporter with this key, or null
     */
    public String getExporterClass(String exporterKey)
    {
        return exporterKey == null ? null : m_exporterClassMappings.getProperty(exporterKey);
    }
}
