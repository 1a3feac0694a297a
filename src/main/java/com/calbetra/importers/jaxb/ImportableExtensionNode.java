/*
 * Binds one accepted file extension and its optional condition from importers.xml.
 * buildDependencies compiles the condition against the model and must run first; isIncluded then
 * evaluates it for a document and context to decide whether the extension is offered.
 */
package com.calbetra.importers.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A file extension an importer accepts, e.g. &lt;importableExtension value="xml"/&gt;, offered
 * only where its optional condition holds for the open document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "importableExtensionType")
public class ImportableExtensionNode implements AdapterBase
{
    /**
     * The extension, with or without the leading dot; must not be empty.
     */
    @XmlAttribute(name = "value", required = true)
    private String m_value;

    /**
     * Source text of the condition; null means the extension is always offered.
     */
    @XmlElement(name = "condition", required = false)
    private String m_conditionAttr;
    /**
     * Compiled form of m_conditionAttr; stays null when there is no condition or when it does not
     * compile.
     */
    @XmlTransient
    private IExpression m_condition;

    /**
     * Compiles the condition; runs before isIncluded.
     */
    public void buildDependencies(ModelConfiguration model, ExpressionParser parser)
    {
        m_condition = ExpressionCompiler.compileExpression(model, parser, m_conditionAttr);
        // Only a condition that was given but did not compile is reported; a missing one is not an
        // error.
        if (m_conditionAttr != null && m_condition == null)
        {
            getLogger().error("importable extension {}: condition '{}' does not compile, the extension is never offered", m_value, m_conditionAttr);
        }
    }

    /**
     * @return true if the extension has no condition or its condition is true for the document
     */
    public boolean isIncluded(Document doc, Context ctx)
    {
        // Tested on the source text, not the compiled form, so an absent condition is accepted
        // while a failed one is not.
        if (m_conditionAttr == null)
        {
            return true;
        }
        // Only Boolean.TRUE counts; a false, null or non-boolean result, or no compiled condition
        // at all, excludes the extension.
        return m_condition != null && Boolean.TRUE.equals(m_condition.evaluate(doc, ctx));
    }

    public String getValue()
    {
        return m_value;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this, "value", m_value, "condition", m_conditionAttr);
    }
}
