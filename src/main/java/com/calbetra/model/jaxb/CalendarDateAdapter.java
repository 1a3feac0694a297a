/*
 * Converts between "yyyy-MM-dd" strings and Calendar values for JAXB binding. Parse failures are
 * logged and yield null, and null input on either side gives null.
 */
package com.calbetra.model.jaxb;

import com.calbetra.adapter.AdapterBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A <tt>JAXB</tt> adapter for Calendar objects.
 */
@XmlTransient
public class CalendarDateAdapter
        extends XmlAdapter<String, Calendar>
        implements AdapterBase {

    /**
     * SimpleDateFormat keeps mutable state, so one adapter instance must not be used by several
     * threads at once.
     */
    private final SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    // unmarshall date string into Calendar
    @Override
    public Calendar unmarshal(final String pDateString) {

        if (pDateString != null) {
            try {
                // Uses the formatter's default leniency. parse() reads from the start of the
                // string and may ignore trailing text.
                Date date = m_dateFormat.parse(pDateString);
                // The Calendar uses the default time zone and locale. Its time of day is midnight,
                // since the pattern has no time fields.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            } catch (ParseException e) {
                // A bad string is logged and gives null rather than an exception.
                getLogger().error("Error unmarshalling {}", pDateString, e);
            }
        }
        return null;
    }

    // marshall Calendar into date string
    @Override
    public String marshal(final Calendar pCalendar) {

        if (pCalendar != null) {
            // Only the date part is written. Any time fields of the Calendar are dropped.
            return m_dateFormat.format(pCalendar.getTime());
        } else {
            return null;
        }
    }
}
