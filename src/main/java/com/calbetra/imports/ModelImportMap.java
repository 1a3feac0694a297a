/*
 * Abstract base for import maps whose source documents follow another model configuration. JAXB
 * reads sourceModelPath from the map XML, and a subclass must be bound to both the source and the
 * target model through buildDependencies.
 */
package com.calbetra.imports;

import com.calbetra.expression.ParserProvider;
import com.calbetra.model.ModelConfiguration;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An import map that takes its values from documents of another model (another version), whose
 * model file is named by sourceModelPath, relative to the resource path of the version.
 */
public abstract class ModelImportMap extends ImportMap
{
    /**
     * Required attribute, filled only by JAXB when the map is unmarshalled; there is no setter.
     */
    @XmlAttribute(name = "sourceModelPath", required = true)
    private String m_sourceModelPath;

    public String getSourceModelPath()
    {
        return m_sourceModelPath;
    }

    /**
     * Binds the map to the model it reads from and the model it writes into.
     */
    public abstract void buildDependencies(ModelConfiguration sourceModel, ModelConfiguration targetModel, ParserProvider provider);
}
