/*
 * JAXB-bound description of one exporter entry, exposed through getters. ExportersConfig checks it
 * for a missing id or rules path and looks up the built exporter by its id.
 */
package com.calbetra.exporters.jaxb;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * One exporter of exporters.xml: the export map file it reads (rulesPath, relative to the
 * resource path of the version).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "exporterConfigType")
public class ExporterConfig
{
    /**
     * Key that BuildContext.getExporter is asked for when ExportersConfig and Pdf417Config resolve
     * the exporter.
     */
    @XmlAttribute(name = "id", required = true)
    private String m_id;
    @XmlAttribute(name = "rulesPath", required = true)
    private String m_rulesPath;
    /**
     * Package of the export map classes, when they are not the default export map.
     */
    @XmlAttribute(name = "exportMapPackage", required = false)
    private String m_exportMapPackage;

    public String getId()
    {
        return m_id;
    }

    public String getRulesPath()
    {
        return m_rulesPath;
    }

    public String getExportMapPackage()
    {
        return m_exportMapPackage;
    }

    @Override
    public String toString()
    {
        // The export map package is left out of the string form.
        return ToStringFormatter.format(this, "id", m_id, "rulesPath", m_rulesPath);
    }
}
