/*
 * Turns a model value into the text of a whole-number field. The value is read for the current
 * document and context; a number is rounded, and any other value is first parsed as decimal text.
 * The result is plain digits. A missing value, a failed read or unparsable text gives null, and so
 * does zero when the tax context asks to skip zeros.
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
 * FVN field for whole numbers: the value rounded to a whole number, without grouping or
 * fraction, e.g. 1234.6 gives 1235. With skipZero a zero value is not exported.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "integerType")
public class IntegerNode extends AbstractSimpleScantaxNode {

    @Override
    protected String formatValue(ModelInstance node, Document document,
                                 Context context, ScantaxContext taxContext) {
        Object obj = null;
        try {
            obj = node.getValue(document, context);
        } catch (GroupException gex) {
            getLogger().error("#formatValue: ", gex);
        }
        if (obj == null) {
            return null;
        }
        long number;
        if (obj instanceof Number) {
            // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2; NaN gives 0.
            number = Math.round(((Number) obj).doubleValue());
        } else {
            try {
                // Text is trimmed first, so " 1234.6 " gives 1235, while grouped text such as
                // "1.234,5" throws and is logged.
                number = Math.round(Double.parseDouble(obj.toString().trim()));
            } catch (NumberFormatException ex) {
                getLogger().error("{} kann nicht als <FVN> exportiert werden!", obj, ex);
                return null;
            }
        }
        // The check runs after rounding, so 0.4 and -0.4 also count as zero and are skipped.
        if (taxContext.isSkipZero() && number == 0L) {
            return null;
        }
        return Long.toString(number);
    }

    @Override
    protected String getTagName() {
        return ScantaxNodeExporter.NUMBER_FIELD_TAG;
    }
}
