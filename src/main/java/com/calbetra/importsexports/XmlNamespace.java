/*
 * Binds an xmlns element with required name and uri attributes through JAXB field access, exposes
 * both through getters and echoes them back as element text.
 */
package com.calbetra.importsexports;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name="xmlnsType")
public class XmlNamespace{

    @XmlAttribute(name="name", required=true)
    private String name;
    @XmlAttribute(name="uri", required=true)
    private String uri;

    public String getName(){
        return name;
    }
    public String getUri(){
        return uri;
    }

    /**
     * Joins the fields by plain concatenation, so an unset field shows as the word null.
     */
    public String toString(){
        return "<xmlns name=\"" + name + "\" uri=\"" + uri + "\"/>";
    }

}
