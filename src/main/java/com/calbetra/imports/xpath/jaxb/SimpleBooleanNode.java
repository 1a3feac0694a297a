/*
 * Supplies the BOOLEAN specifics to AbstractSimpleSourcedNode, which does the reading and writing.
 * The two overrides are the only difference from the other simple value nodes.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Document;
import com.calbetra.importsexports.adapters.DefaultBooleanAdapter;
import com.calbetra.importsexports.adapters.IValueAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Imports a BOOLEAN value; without an adapter key of its own or a default adapter of the map for
 * BOOLEAN, the value is read with {@link DefaultBooleanAdapter}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "booleanImportNodeType")
public class SimpleBooleanNode extends AbstractSimpleSourcedNode
{
    @Override
    protected IValueAdapter getDefaultValueAdapter()
    {
        // A new adapter on each call, so no adapter instance is shared between nodes.
        return new DefaultBooleanAdapter();
    }

    @Override
    protected Document.ValueType getValueType()
    {
        return Document.ValueType.BOOLEAN;
    }
}
