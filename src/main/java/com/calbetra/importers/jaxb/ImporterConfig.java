/*
 * Binds one importer entry of importers.xml: id, rules file path, optional import map package,
 * encryption flag and accepted extensions. It only carries these settings; initialize(ImportMap)
 * passes control to the import map loaded from rulesPath after the settings have been copied onto
 * it.
 */
package com.calbetra.importers.jaxb;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.imports.ImportMap;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One importer of importers.xml: the import map file it reads (rulesPath, relative to the
 * resource path of the version), the file extensions it accepts and whether those files are
 * encrypted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "importerConfigType")
public class ImporterConfig
{
    @XmlAttribute(name = "id", required = true)
    private String m_id;
    @XmlAttribute(name = "rulesPath", required = true)
    private String m_rulesPath;
    /**
     * Package of the import map classes, when they are not the default xpath import map.
     */
    @XmlAttribute(name = "importMapPackage", required = false)
    private String m_importMapPackage;
    /**
     * Defaults to false when the attribute is absent.
     */
    @XmlAttribute(name = "importFileEncrypted", required = false)
    private boolean m_importFileEncrypted = false;

    /**
     * Each importableExtension element becomes one node, in document order.
     */
    @XmlElement(name = "importableExtension", type = ImportableExtensionNode.class)
    private List<ImportableExtensionNode> m_importableExtensionNodes = new ArrayList<ImportableExtensionNode>();

    /**
     * Initializes the import map read from rulesPath, once the settings of this importer have
     * been copied onto it.
     */
    public void initialize(ImportMap importMap)
    {
        // Only delegates; the import map does all its own set-up, so the settings must be copied
        // onto it before this call.
        importMap.initialize();
    }

    public String getId()
    {
        return m_id;
    }

    public String getRulesPath()
    {
        return m_rulesPath;
    }

    public String getImportMapPackage()
    {
        return m_importMapPackage;
    }

    public boolean isImportFileEncrypted()
    {
        return m_importFileEncrypted;
    }

    public List<ImportableExtensionNode> getImportableExtensionNodes()
    {
        // The live list, not a copy: changes made through it change this config.
        return m_importableExtensionNodes;
    }

    @Override
    public String toString()
    {
        // importMapPackage is left out of the string form.
        return ToStringFormatter.format(this,
                "id", m_id,
                "rulesPath", m_rulesPath,
                "importFileEncrypted", m_importFileEncrypted,
                "extensions", m_importableExtensionNodes);
    }
}
