/*
 * Binds a defaultAdapter element that pairs a value type with an adapter key; ImportMap.initialize
 * indexes these pairs by type, and simple sourced nodes with no adapter attribute look up their
 * key there.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.data.Document;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "defaultAdapterType")
@SuppressWarnings("serial")
public class DefaultAdapterNode
{
    @XmlAttribute(name = "type", required = true)
    private Document.ValueType m_valueType;
    @XmlAttribute(name = "key", required = true)
    private String m_key;

    public Document.ValueType getValueType()
    {
        return m_valueType;
    }

    public String getKey()
    {
        return m_key;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this,
                "valueType", m_valueType,
                "key", m_key);
    }
}
