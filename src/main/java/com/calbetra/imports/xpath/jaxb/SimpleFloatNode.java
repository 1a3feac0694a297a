/*
 * Supplies the FLOAT specifics to AbstractSimpleSourcedNode, which does the reading and writing.
 * The two overrides are the only difference from the other simple value nodes.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Document;
import com.calbetra.importsexports.adapters.DefaultFloatAdapter;
import com.calbetra.importsexports.adapters.IValueAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Imports a FLOAT value; without an adapter key of its own or a default adapter of the map for
 * FLOAT, the value is read with {@link DefaultFloatAdapter}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "floatImportNodeType")
public class SimpleFloatNode extends AbstractSimpleSourcedNode
{
    @Override
    protected IValueAdapter getDefaultValueAdapter()
    {
        // Creates a fresh adapter on every call; it is used only as the last fallback.
        return new DefaultFloatAdapter();
    }

    @Override
    protected Document.ValueType getValueType()
    {
        return Document.ValueType.FLOAT;
    }
}
