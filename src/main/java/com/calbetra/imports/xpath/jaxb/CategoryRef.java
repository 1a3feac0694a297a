/*
 * Binds a categoryRef element, which carries only the id of a category declared elsewhere in the
 * import map.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "categoryRefType")
@SuppressWarnings("serial")
public class CategoryRef
{
    @XmlAttribute(name = "id", required = true)
    private String m_id;

    public String getId()
    {
        return m_id;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this, "id", m_id);
    }
}
