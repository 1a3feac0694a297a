/*
 * Formats a Calendar as zero-padded day.month.year and parses that form back. parse matches the
 * trimmed text against DATE, sets the fields on a cleared GregorianCalendar and forces
 * computation, so that a strict parse detects out-of-range values. The one-argument parse is
 * strict and throws on failure.
 */
package com.calbetra.date;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts dates to and from their text form day.month.year ("1.12.2007"), the form of the
 * document files and of the expression language. A date is written as dd.MM.yyyy.
 */
public final class DateConverter {

	/**
	 * The day and month take one or two digits and the year exactly four. Because matches() must
	 * cover the whole trimmed text, "1.12.07" fails.
	 */
	private static final Pattern DATE = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})");

	private DateConverter() {
	}

	public static String format(Calendar date) {
		if (date == null) {
			return null;
		}
		// Calendar.MONTH counts from zero, hence the +1. Example: 1 December 2007 formats as
		// "01.12.2007".
		return String.format("%02d.%02d.%04d", date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1,
				date.get(Calendar.YEAR));
	}

	/** @throws IllegalArgumentException if the text is no date */
	public static Calendar parse(String text) {
		return parse(text, false, true);
	}

	/**
	 * Parses day.month.year. A lenient parse rolls a day or month out of range over (32.1.2000 is
	 * 1.2.2000); a strict one refuses it.
	 * @param errorOnFailure throw IllegalArgumentException when the text is no date, else give null
	 */
	public static Calendar parse(String text, boolean lenient, boolean errorOnFailure) {
		Matcher m = text == null ? null : DATE.matcher(text.trim());
		if (m != null && m.matches()) {
			GregorianCalendar date = new GregorianCalendar();
			// clear zeroes the time fields, so the result is midnight of that day and not the
			// current time.
			date.clear();
			date.setLenient(lenient);
			date.set(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(1)));
			try {
				// A Calendar checks its fields lazily; forcing the time here is what makes a
				// strict calendar throw. Example: a strict parse of 31.4.2001 fails.
				date.getTimeInMillis();
				// Returned calendars are lenient again, so later field changes roll over instead
				// of throwing.
				date.setLenient(true);
				return date;
			} catch (IllegalArgumentException e) {
				// out of range: refused below
			}
		}
		if (errorOnFailure) {
			throw new IllegalArgumentException("Not a date (day.month.year): " + text);
		}
		return null;
	}
}
