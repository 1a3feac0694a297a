/*
 * Supplies the two hooks that AbstractSimpleSourcedNode leaves to its subclasses, tying this
 * import node to the STRING value type and to DefaultStringAdapter as the fallback reader.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Document;
import com.calbetra.importsexports.adapters.DefaultStringAdapter;
import com.calbetra.importsexports.adapters.IValueAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Imports a STRING value; without an adapter key of its own or a default adapter of the map for
 * STRING, the value is read with {@link DefaultStringAdapter}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringImportNodeType")
public class SimpleStringNode extends AbstractSimpleSourcedNode
{
    @Override
    protected IValueAdapter getDefaultValueAdapter()
    {
        // A fresh adapter is created on every call; nothing here caches or shares it.
        return new DefaultStringAdapter();
    }

    @Override
    protected Document.ValueType getValueType()
    {
        return Document.ValueType.STRING;
    }
}
