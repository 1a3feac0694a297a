/*
 * Holds the configuration shared by the Scantax nodes read through JAXB: the id of the model node
 * to read and an optional condition text. Subclasses compile that text into m_condition and check
 * it through toExport before writing anything.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.IExpression;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Basisklasse bietet eine gemeinsame Konfiguration an.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractScantaxNodeType")
public abstract class AbstractScantaxNode {

    @XmlElement(name = "condition")
    protected String m_conditionAttribute;

    @XmlAttribute(name = "source", required = true)
    protected String m_source;

    /**
     * Bedingung wann die Daten exportiert werden sollen. Ist <code>null</code>
     * bedeutet, dass der Knoten immer exportiert wird.
     */
    @XmlTransient
    protected IExpression m_condition;

    /**
     * Exports unless the condition yields exactly Boolean.FALSE; a null or non-Boolean result
     * counts as export, as does a condition that was never compiled.
     */
    protected boolean toExport(Document document, Context context) {
        if (m_condition != null) {
            Object result = m_condition.evaluate(document, context);
            return !Boolean.FALSE.equals(result);
        }
        return true;
    }

}
