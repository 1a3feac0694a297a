/*
 * Writes a model value as the text of a reference field, trimmed of surrounding whitespace. A null
 * value gives null, and so does a read that fails with a GroupException, which is logged. An
 * all-blank value gives an empty string, not null.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.exports.scantax.ScantaxContext;
import com.calbetra.exports.scantax.ScantaxNodeExporter;
import com.calbetra.model.ModelInstance;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Knoten welcher dem Scantax <code>&lt;FVR&gt;</code>-Element entspricht: a reference (a code
 * or key, e.g. of an enumeration entry), written as its text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "referenceType")
public class ReferenceNode extends AbstractSimpleScantaxNode {

    @Override
    protected String formatValue(ModelInstance node, Document document,
                                 Context context, ScantaxContext taxContext) {
        try {
            Object obj = node.getValue(document, context);
            // Unlike StringNode, the text is trimmed here, so " A1 " is written as "A1".
            return obj == null ? null : obj.toString().trim();
        } catch (GroupException gex) {
            getLogger().error("#formatValue:", gex);
            return null;
        }
    }

    @Override
    protected String getTagName() {
        return ScantaxNodeExporter.REFERENCE_FIELD_TAG;
    }
}
