/*
 * Supplies the INTEGER specifics to AbstractSimpleSourcedNode, which does the reading and writing.
 * The two overrides are the only difference from the other simple value nodes.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Document;
import com.calbetra.importsexports.adapters.DefaultIntegerAdapter;
import com.calbetra.importsexports.adapters.IValueAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Imports a INTEGER value; without an adapter key of its own or a default adapter of the map for
 * INTEGER, the value is read with {@link DefaultIntegerAdapter}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "integerImportNodeType")
public class SimpleIntegerNode extends AbstractSimpleSourcedNode
{
    @Override
    protected IValueAdapter getDefaultValueAdapter()
    {
        // A new adapter on each call, so no adapter instance is shared between nodes.
        return new DefaultIntegerAdapter();
    }

    @Override
    protected Document.ValueType getValueType()
    {
        return Document.ValueType.INTEGER;
    }
}
