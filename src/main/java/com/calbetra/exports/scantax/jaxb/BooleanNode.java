/*
 * Turns a Boolean model value into Scantax text for an FVB field, using the boolean format named
 * in the context. A null value, a false value when omitFalse is set, an unknown format and a value
 * that is not Boolean all give null, which makes export skip the field.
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
 * Klasse repräsentiert ein in eine Scantax Datei exportierbares Bool'sches
 * Feld.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "booleanType")
public class BooleanNode extends AbstractSimpleScantaxNode {

    @Override
    protected String formatValue(ModelInstance node, Document document,
                                 Context context, ScantaxContext taxContext) {

        Object booleanvalue = null;
        try {
            // A GroupException is logged and leaves the value null, so the field is skipped
            // instead of failing the export.
            booleanvalue = node.getValue(document, context);
        } catch (GroupException gex) {
            getLogger().error("#formatValue:", gex);
        }
        if (booleanvalue == null) {
            return null;
        }
        if (taxContext.isOmitFalse() && booleanvalue.equals(Boolean.FALSE)) {
            return null;
        }
        // Each known format maps false and true to a pair of strings: with the format 01 a true
        // value becomes 1, and with NJ a false value becomes N. A format that is null or not
        // listed falls through to the final null.
        if ("NJ".equals(taxContext.getBooleanFormat())) {
            if (Boolean.FALSE.equals(booleanvalue)) {
                return "N";
            } else if (Boolean.TRUE.equals(booleanvalue)) {
                return "J";
            }
        } else if ("FalseTrue".equals(taxContext.getBooleanFormat())) {
            if (Boolean.FALSE.equals(booleanvalue)) {
                return "False";
            } else if (Boolean.TRUE.equals(booleanvalue)) {
                return "True";
            }
        } else if ("falsetrue".equals(taxContext.getBooleanFormat())) {
            if (Boolean.FALSE.equals(booleanvalue)) {
                return "false";
            } else if (Boolean.TRUE.equals(booleanvalue)) {
                return "true";
            }
        } else if ("01".equals(taxContext.getBooleanFormat())) {
            if (Boolean.FALSE.equals(booleanvalue)) {
                return "0";
            } else if (Boolean.TRUE.equals(booleanvalue)) {
                return "1";
            }
        } else if ("FT".equals(taxContext.getBooleanFormat())) {
            if (Boolean.FALSE.equals(booleanvalue)) {
                return "F";
            } else if (Boolean.TRUE.equals(booleanvalue)) {
                return "T";
            }
        } else if ("NY".equals(taxContext.getBooleanFormat())) {
            if (Boolean.FALSE.equals(booleanvalue)) {
                return "N";
            } else if (Boolean.TRUE.equals(booleanvalue)) {
                return "Y";
            }
        }
        // Also reached when the value is not a Boolean, for example the String true, because
        // equals against Boolean.TRUE and Boolean.FALSE then fails.
        return null;
    }

    @Override
    protected String getTagName() {
        return ScantaxNodeExporter.BOOL_FIELD_TAG;
    }

}
