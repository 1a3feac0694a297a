/*
 * Supplies the DATE specifics to AbstractSimpleSourcedNode, which does the reading and writing.
 * The two overrides are the only difference from the other simple value nodes.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Document;
import com.calbetra.importsexports.adapters.DefaultDateAdapter;
import com.calbetra.importsexports.adapters.IValueAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Imports a DATE value; without an adapter key of its own or a default adapter of the map for
 * DATE, the value is read with {@link DefaultDateAdapter}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dateImportNodeType")
public class SimpleDateNode extends AbstractSimpleSourcedNode
{
    @Override
    protected IValueAdapter getDefaultValueAdapter()
    {
        // Creates a fresh adapter on every call; it is used only as the last fallback.
        return new DefaultDateAdapter();
    }

    @Override
    protected Document.ValueType getValueType()
    {
        return Document.ValueType.DATE;
    }
}
