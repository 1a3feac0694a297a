/*
 * Writes one Scantax field element from a model value. export reads the model, document, entry
 * context and form exporter from the top context of the stack, checks the compiled condition,
 * looks up the model node named by source and hands it to the subclass's formatValue, which
 * supplies the text, while getTagName supplies the element name. A null or blank text means
 * nothing is written. buildDependencies has to run first, otherwise the condition is not applied.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.exports.scantax.FormExporter;
import com.calbetra.exports.scantax.ScantaxContext;
import com.calbetra.exports.scantax.ScantaxNodeExporter;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;

import java.util.Stack;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamWriter;

/**
 * Klasse repräsentiert eine einfache Scantax Struktur
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractSimpleScantaxNodeType")
public abstract class AbstractSimpleScantaxNode extends AbstractScantaxNode
        implements ScantaxNodeExporter, AdapterBase
{
    /**
     * The fref attribute is written as configured; bref and seq fall back to the context's block
     * and sequence references when they are not set.
     */
    @XmlAttribute(name = ScantaxNodeExporter.FIELD_REF_ATTR)
    protected String m_fref;

    @XmlAttribute(name = ScantaxNodeExporter.BLOCK_REF_ATTR)
    protected String m_bref;

    @XmlAttribute(name = ScantaxNodeExporter.SEQ_NUMBER_ATTR)
    protected String m_seq;

    @Override
    public boolean export(Stack<ScantaxContext> taxContextStack,
            boolean formOpen, XMLStreamWriter out)
    {
        if (taxContextStack == null || taxContextStack.size() == 0)
        {
            getLogger().error("Stack ist leer!");
            return false;
        }
        ScantaxContext taxContext = taxContextStack.lastElement();
        ModelConfiguration model = taxContext.getModel();
        Document valueBase = taxContext.getDocument();
        Context entryContext = taxContext.getEntryContext();
        FormExporter formExporterNode = taxContext.getFormExporter();

        if (model == null || valueBase == null || entryContext == null || formExporterNode == null)
        {
            getLogger().error(
                    "IModel, IValueBase, IValueContext or IScantaxForm is null!");
            return false;
        }

        if (!toExport(valueBase, entryContext))
        {
            return false;
        }
        try
        {
            String value = null;
            ModelInstance node = (ModelInstance) model
                    .getNode(m_source);
            if (node == null)
            {
                getLogger().error("Id {} not found in Model", m_source);
                return false;
            }
            value = formatValue(node, valueBase, entryContext, taxContext);
            // A value that trims to empty counts as absent and returns false before any output, so
            // this node never opens the form for an empty value.
            if (value == null || value.trim().length() <= 0)
            {
                return false;
            }
            // The form header is written lazily, just before the element; formOpen is a plain
            // parameter, so this method cannot record that it opened the form, and each call with
            // false calls open again.
            if (!formOpen) {
                formExporterNode.open(taxContext, out);
            }
            out.writeStartElement(getTagName());
            out.writeAttribute(ScantaxNodeExporter.FIELD_REF_ATTR, m_fref);
            out.writeAttribute(ScantaxNodeExporter.BLOCK_REF_ATTR,
                    m_bref != null ? m_bref : taxContext.getBlockRef());
            out.writeAttribute(ScantaxNodeExporter.SEQ_NUMBER_ATTR, 
                    m_seq != null ? m_seq : taxContext.getSequenceRef());
            out.writeCharacters(value);
            out.writeEndElement();
            // The newline after each element puts one field per line in the output.
            out.writeCharacters("\n");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected abstract String formatValue(ModelInstance node,
            Document document, Context context, ScantaxContext taxContext);

    protected abstract String getTagName();

    @Override
    public void buildDependencies(ModelConfiguration model,
                                  ExpressionParser parser) {
        m_condition = ExpressionCompiler.compileExpression(model, parser,
                m_conditionAttribute);
    }
}
