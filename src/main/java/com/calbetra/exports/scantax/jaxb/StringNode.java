/*
 * Writes a model value's toString as the text of a string field, keeping it exactly as it is,
 * whitespace included. A null value gives null, and so does a failed read, whose GroupException is
 * logged. An empty string stays empty rather than becoming null.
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
 * Knoten welcher dem Scantax <code>&lt;FVS&gt;</code>-Element entspricht: the text of the value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringType")
public class StringNode extends AbstractSimpleScantaxNode {

    @Override
    protected String formatValue(ModelInstance node, Document document,
                                 Context context, ScantaxContext taxContext) {
        try {
            Object obj = node.getValue(document, context);
            // There is no trim here, so leading and trailing spaces reach the export unchanged.
            return obj == null ? null : obj.toString();
        } catch (GroupException gex) {
            getLogger().error("#formatValue:", gex);
            return null;
        }
    }

    @Override
    protected String getTagName() {
        return ScantaxNodeExporter.STRING_FIELD_TAG;
    }
}
