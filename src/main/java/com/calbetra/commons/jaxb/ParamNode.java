/*
 * JAXB binds one param element into a key and a value. toMap turns a list of these into the string
 * map that functions such as the confirmation functions are configured with.
 */
package com.calbetra.commons.jaxb;

import com.calbetra.format.ToStringFormatter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A key/value parameter entry, e.g. &lt;param key="format" value="dd.MM.yyyy"/&gt;.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "paramType")
public class ParamNode
{
    @XmlAttribute(name = "key", required = true)
    private String m_key;
    /**
     * The value is optional, so a param without one puts a null value into toMap's map.
     */
    @XmlAttribute(name = "value", required = false)
    private String m_value;

    public String getKey()
    {
        return m_key;
    }

    public String getValue()
    {
        return m_value;
    }

    /**
     * The params as a new key/value map, in the order of the file; with duplicate keys the later
     * value wins.
     */
    public static Map<String, String> toMap(List<ParamNode> params)
    {
        // A LinkedHashMap keeps the order of the file. A repeated key keeps its first position but
        // takes the last value, so a=1, b=2, a=3 gives {a=3, b=2}.
        Map<String, String> map = new LinkedHashMap<String, String>();
        // A null list throws NullPointerException here.
        for (ParamNode param : params)
        {
            map.put(param.getKey(), param.getValue());
        }
        return map;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this, "key", m_key, "value", m_value);
    }
}
