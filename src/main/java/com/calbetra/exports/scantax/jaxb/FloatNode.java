/*
 * Turns a numeric model value into text for an FVN field. A Number is used as it is, anything else
 * is parsed from its toString as a double, and the result is formatted with a Swiss German number
 * format without grouping. Read failures, values that do not parse and, when the context sets
 * skipZero, zero values give null, so export skips the field.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.exports.scantax.ScantaxContext;
import com.calbetra.exports.scantax.ScantaxNodeExporter;
import com.calbetra.model.ModelInstance;

import java.text.NumberFormat;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "floatType")
public class FloatNode extends AbstractSimpleScantaxNode {

    /**
     * Fraction digit bounds for the output; each defaults to 2 when the mapping leaves it out.
     */
    @XmlAttribute(name = "minFractionDigits")
    private Integer m_minFractionDigits;

    @XmlAttribute(name = "maxFractionDigits")
    private Integer m_maxFractionDigits;

    /**
     * Methode um das übergebene Element im von diesem Knoten vorgegebenen
     * Format zu exportieren.
     * 
     * @param document
     * @param context
     * @param taxContext
     * @return
     */
    @Override
    protected String formatValue(ModelInstance node,
            Document document, Context context, ScantaxContext taxContext) {
        Object obj = null;
        try {
            obj = node.getValue(document, context);
        } catch (GroupException gex) {
            getLogger().error("#formatValue: ", gex);
        }
        if (obj == null) {
            return null;
        }
        Number numericvalue = null;
        if (obj instanceof Number) {
            numericvalue = (Number) obj;
        } else {
            // was besseres als doublevalue?
            try {
                // Double.valueOf throws on text that is not a number; the exception is logged and
                // numericvalue stays null.
                numericvalue = Double.valueOf(obj.toString());
            } catch (Exception ex) {
                getLogger().error("{} kann nicht als <FVN> exportiert werden!",
                        obj, ex);
            }
        }
        if (numericvalue != null && !(taxContext.isSkipZero() && numericvalue.doubleValue() == 0.0)) {
            NumberFormat nf = NumberFormat.getNumberInstance(new Locale("de",
                                               "ch", ""));
            nf.setGroupingUsed(false);
            nf.setMinimumFractionDigits(m_minFractionDigits == null ? 2 : m_minFractionDigits.intValue());
            // With the defaults, 1234.5 is written with two fraction digits and no grouping
            // separator. Setting the maximum below the minimum also lowers the minimum, so
            // minFractionDigits 3 with no maximum still gives two digits.
            nf.setMaximumFractionDigits(m_maxFractionDigits == null ? 2 : m_maxFractionDigits.intValue());
            return nf.format(numericvalue);
        }
        return null;
    }

    @Override
    protected String getTagName() {
        return ScantaxNodeExporter.NUMBER_FIELD_TAG;
    }
}
