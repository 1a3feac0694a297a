/*
 * Binds the date value type to the min/max bound checks: incoming values and default texts both go
 * through DateContainer.toDate, and violations of the bounds use the short and long message kinds.
 */
package com.calbetra.model.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.container.ContainerConstraintsException;
import com.calbetra.data.container.DateContainer;
import com.calbetra.message.MessageCodes;

import java.util.Calendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Date node: a day, stored as a Calendar, optionally bounded by a minimum and a maximum date.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dateType")
public class DateNode extends AbstractMinMaxValueNode<Calendar> {

    @Override
    public Document.ValueType getValueType() {
        return Document.ValueType.DATE;
    }

    /**
     * Accepts calendars, dates and texts (day.month.year or ISO); anything else is logged and
     * gives null.
     */
    @Override
    protected Object convertValue(Document document, Context context, Object value) {
        // A value that cannot be read as a date raises no constraints error: it is logged and
        // converted to null.
        try {
            return DateContainer.toDate(value);
        } catch (ContainerConstraintsException e) {
            getLogger().warn("Unexpected value from presentation for node {}: {} cannot be read as a date", this, value);
            return null;
        }
    }

    /**
     * The default value is written as in the forms: day.month.year, or ISO (yyyy-MM-dd).
     */
    @Override
    protected Calendar doParse(Object value) throws Exception {
        // Trimmed so that spaces around the default text in the XML are ignored; a text that
        // cannot be read makes doParse throw.
        return DateContainer.toDate(value.toString().trim());
    }

    @Override
    public String getMinValueMessageCode() {
        // A date before its minimum reuses the TOO_SHORT message kind, and a date after its
        // maximum reuses TOO_LONG below.
        return MessageCodes.getCode(MessageCodes.Kind.TOO_SHORT, getValueType());
    }

    @Override
    public String getMaxValueMessageCode() {
        return MessageCodes.getCode(MessageCodes.Kind.TOO_LONG, getValueType());
    }
}
