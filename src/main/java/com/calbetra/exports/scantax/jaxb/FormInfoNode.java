/*
 * Writes one Scantax form element from a node tree read by JAXB. export tests the form's condition
 * against the document and entry context at the top of the stack, pushes a derived context that
 * names this form, and lets each child export, passing it whether the element is already open and
 * ORing in the child's result. Afterwards export closes the element if it was opened, advances the
 * parent's form counter and always pops its context. open writes the start tag with
 * identification, group, sequence and description.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.exports.scantax.FormExporter;
import com.calbetra.exports.scantax.ScantaxContext;
import com.calbetra.exports.scantax.ScantaxNodeExporter;

import java.util.Stack;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Ein Scantax Formular: ein <code>&lt;FormInfo&gt;</code>-Element mit den Feldern seiner
 * Unterknoten. The element is opened by the first field that is written, so a form without values
 * leaves nothing in the output. Without its own group or sequence, the form counter of the
 * context is written as group or sequence, as the form counter mode says.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "formInfoType")
public class FormInfoNode extends AbstractScantaxParentNode implements FormExporter, AdapterBase {

    /**
     * Reaches open through the context; open does not read this field.
     */
    @XmlAttribute(name = FormExporter.FORM_IDENTIFICATION_ATTR, required = true)
    private String m_identification;

    @XmlAttribute(name = FormExporter.FORM_GROUP_ATTR)
    private String m_group;

    /**
     * Only open reads it; it is not copied into the context.
     */
    @XmlAttribute(name = FormExporter.FORM_SEQUENCE_ATTR)
    private String m_sequence;

    @XmlAttribute(name = FormExporter.FORM_DESCRIPTION_ATTR)
    private String m_description;

    /**
     * Set by a form list before each round, so every entry of its source gets its own group.
     */
    public void setGroup(String group) {
        m_group = group;
    }

    /**
     * Exports the fields in a copy of the current context that names this form. Returns true if
     * the form was written; the form counter of the enclosing context then moves on by one.
     */
    @Override
    public boolean export(Stack<ScantaxContext> taxContextStack, boolean formOpen, XMLStreamWriter out) {
        // A missing or empty stack is logged and counts as nothing written.
        if (taxContextStack == null || taxContextStack.isEmpty()) {
            getLogger().error("Stack ist leer!");
            return false;
        }
        // lastElement is the top of the Stack: the context of the enclosing export or form list.
        ScantaxContext parent = taxContextStack.lastElement();
        // When the form's condition fails, nothing is written and the counter is left unchanged.
        if (!toExport(parent.getDocument(), parent.getEntryContext())) {
            return false;
        }
        // Works on a copy, so the identification and group set here do not leak into the parent or
        // into the next form.
        ScantaxContext context = new ScantaxContext(parent);
        context.setFormExporter(this);
        context.setIdentification(m_identification);
        // A null group here lets open fall back to the form counter.
        context.setGroup(m_group);
        taxContextStack.push(context);
        boolean open = false;
        try {
            for (ScantaxNodeExporter child : getChildren()) {
                // |= keeps open true once any child returned true, and each child receives the
                // current state. Example: if only the second of three children returns true, the
                // third is called with true and export returns true.
                open |= child.export(taxContextStack, open, out);
            }
            if (open) {
                out.writeEndElement();
                out.writeCharacters("\n");
                // The counter moves only for written forms. With a start of 1 and two written
                // forms, the next form sees 3.
                parent.setFormCounter(parent.getFormCounter() + 1);
            }
        } catch (XMLStreamException ex) {
            // Write errors are logged, not thrown; the method still returns whether the element
            // was opened.
            getLogger().error("Export of form {} failed", m_identification, ex);
        } finally {
            // Popping in finally keeps the stack balanced even when writing fails or a child
            // throws, so the parent is back on top for the next form.
            taxContextStack.pop();
        }
        return open;
    }

    @Override
    public void open(ScantaxContext context, XMLStreamWriter out) {
        // The group comes from the context set by export, so a value given through setGroup
        // reaches here that way.
        String group = context.getGroup();
        String sequence = m_sequence;
        // Only the attribute chosen by the counter mode falls back to the counter, and an explicit
        // value is never replaced. Example: with mode SEQUENCE, no sequence attribute and counter
        // 3, sequence is 3, and the group is written only if one was set.
        if (group == null && context.getFormCounterMode() == ScantaxContext.FormCounterType.GROUP) {
            group = String.valueOf(context.getFormCounter());
        }
        if (sequence == null && context.getFormCounterMode() == ScantaxContext.FormCounterType.SEQUENCE) {
            sequence = String.valueOf(context.getFormCounter());
        }
        try {
            out.writeStartElement(FormExporter.FORM_TAG);
            out.writeAttribute(FormExporter.FORM_IDENTIFICATION_ATTR, context.getIdentification());
            if (group != null) {
                out.writeAttribute(FormExporter.FORM_GROUP_ATTR, group);
            }
            if (sequence != null) {
                out.writeAttribute(FormExporter.FORM_SEQUENCE_ATTR, sequence);
            }
            if (m_description != null) {
                out.writeAttribute(FormExporter.FORM_DESCRIPTION_ATTR, m_description);
            }
            out.writeCharacters("\n");
        } catch (XMLStreamException ex) {
            // Thrown unchecked because the method cannot throw XMLStreamException. It passes
            // through export's catch, which only handles XMLStreamException, but export's finally
            // still pops the context.
            throw new IllegalStateException("FormInfo " + m_identification + " cannot be written", ex);
        }
    }
}
