/*
 * Formats a Calendar model value as text for an FVD field, using the dateFormat pattern from the
 * mapping or yyyy-MM-dd when none is set. Values of any other type are logged and give null, as do
 * read failures, so export skips the field.
 */
package com.calbetra.exports.scantax.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.exports.scantax.ScantaxContext;
import com.calbetra.exports.scantax.ScantaxNodeExporter;
import com.calbetra.model.ModelInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Knoten welcher dem Scantax <code>&lt;FVD&gt;</code>-Element entspricht.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dateType")
public class DateNode extends AbstractSimpleScantaxNode {
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    @XmlAttribute(name = "dateFormat")
    private String m_dateFormat;

    @Override
    protected String formatValue(ModelInstance node, Document document,
                                 Context context, ScantaxContext taxContext) {
        Object obj = null;
        try {
            // A GroupException is logged and leaves obj null, which returns null and skips the
            // field.
            obj = node.getValue(document, context);
        } catch (GroupException gex) {
            getLogger().error("#formatValue:", gex);
        }
        if (obj == null) {
            return null;
        }
        if (obj instanceof Calendar) {
            String formatted = null;
            Date date = null;
            SimpleDateFormat sdf = null;
            try {
                // getTime runs before the pattern is parsed, so date is already set when the
                // fallback below formats it.
                date = ((Calendar) obj).getTime();
                // The SimpleDateFormat constructor throws IllegalArgumentException for an invalid
                // pattern; the handler then retries with the default pattern, so a bad configured
                // pattern still yields a date.
                sdf = new SimpleDateFormat(m_dateFormat != null ? m_dateFormat : DEFAULT_DATE_FORMAT);
                formatted = sdf.format(date);
            } catch (IllegalArgumentException iax) {
                getLogger().error("{} ist kein gültiges SimpleDateFormat",
                        m_dateFormat, iax);
                sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
                formatted = sdf.format(date);
            } catch (Exception ex) {
                // format-Fehler
                getLogger().error("{} ist kein ist kein gültiges SimpleDateFormat", DEFAULT_DATE_FORMAT);
                // Any other failure drops the field by returning null.
                return null;
            }
            return formatted;
        } else {
            getLogger().error("{} kann nicht als <FVD> exportiert werden!", obj);
            return null;
        }
    }

    @Override
    protected String getTagName() {
        return ScantaxNodeExporter.DATE_FIELD_TAG;
    }
}
