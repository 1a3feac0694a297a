/*
 * Writes and reads the two ISO date texts, making a new SimpleDateFormat on each call, since that
 * class is not thread-safe, so the static methods can be shared.
 */
package com.calbetra.text;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The ISO date forms of the exchange files (FK1): yyyy-MM-dd, and yyyy-MM-dd'T'HH:mm:ss with the
 * time of day.
 */
public final class DateFormats {

	public static final String DATE_PATTERN = "yyyy-MM-dd";
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	private DateFormats() {
	}

	public static String format(Calendar date, boolean withTime) {
		SimpleDateFormat format = new SimpleDateFormat(withTime ? DATE_TIME_PATTERN : DATE_PATTERN);
		// Uses the calendar's own time zone, so the text shows its fields as set rather than
		// converted to the default zone.
		format.setTimeZone(date.getTimeZone());
		return format.format(date.getTime());
	}

	/** @throws ParseException if the text is in neither form */
	public static Calendar parse(String text) throws ParseException {
		Calendar date = parseDate(text);
		if (date == null) {
			throw new ParseException("Not an ISO date: " + text, 0);
		}
		return date;
	}

	/** The date, or null when the text is in neither form. */
	public static Calendar parseDate(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String pattern : new String[] { DATE_TIME_PATTERN, DATE_PATTERN }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Strict parsing rejects impossible fields such as month 13.
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			// The whole trimmed text must be consumed, so the date form applied to a text that
			// also has a time stops early and is rejected here.
			if (date != null && position.getIndex() == trimmed.length()) {
				// The result is in the default time zone, which the parsing also used.
				Calendar result = new GregorianCalendar();
				result.setTime(date);
				return result;
			}
		}
		return null;
	}
}
