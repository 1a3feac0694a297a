/*
 * Supplies the two hooks that AbstractSimpleSourcedNode leaves to its subclasses, tying this
 * import node to the TEXT value type and to DefaultTextAdapter as the fallback reader.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Document;
import com.calbetra.importsexports.adapters.DefaultTextAdapter;
import com.calbetra.importsexports.adapters.IValueAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Imports a TEXT value; without an adapter key of its own or a default adapter of the map for
 * TEXT, the value is read with {@link DefaultTextAdapter}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textImportNodeType")
public class SimpleTextNode extends AbstractSimpleSourcedNode
{
    @Override
    protected IValueAdapter getDefaultValueAdapter()
    {
        // A fresh adapter is created on every call; nothing here caches or shares it.
        return new DefaultTextAdapter();
    }

    @Override
    protected Document.ValueType getValueType()
    {
        return Document.ValueType.TEXT;
    }
}
