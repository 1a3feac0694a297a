/*
 * Writes the year of a model value as a year field: a Calendar gives its YEAR field and a Number
 * gives its whole part. Any other type, including text such as "2023", is logged and gives null. A
 * null value and a failed read also give null.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.exports.scantax.ScantaxContext;
import com.calbetra.exports.scantax.ScantaxNodeExporter;
import com.calbetra.model.ModelInstance;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Knoten welcher dem Scantax <code>&lt;FVY&gt;</code>-Element entspricht: a year, from a date
 * value (its year) or a number (as a whole number).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "yearType")
public class YearNode extends AbstractSimpleScantaxNode {

    @Override
    protected String formatValue(ModelInstance node, Document document,
                                 Context context, ScantaxContext taxContext) {
        Object obj = null;
        try {
            obj = node.getValue(document, context);
        } catch (GroupException gex) {
            getLogger().error("#formatValue:", gex);
        }
        if (obj == null) {
            return null;
        }
        if (obj instanceof Calendar) {
            // Calendar.YEAR is read in the calendar's own time zone.
            return String.valueOf(((Calendar) obj).get(Calendar.YEAR));
        }
        if (obj instanceof Number) {
            // longValue truncates toward zero, so 2023.9 gives 2023, where IntegerNode would round
            // it to 2024.
            return String.valueOf(((Number) obj).longValue());
        }
        getLogger().error("{} kann nicht als <FVY> exportiert werden!", obj);
        return null;
    }

    @Override
    protected String getTagName() {
        return ScantaxNodeExporter.YEAR_FIELD_TAG;
    }
}
