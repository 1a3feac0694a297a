/*
 * Checks the value adapters one by one. parse takes an element or a plain value together with a
 * field name and returns a typed value or null, and unparse turns a typed value back into text.
 * The first test pins the accepted formats and round trips, and the second pins which inputs end
 * in a ConstraintsException.
 */
package com.calbetra.importsexports.adapters;

import static org.junit.jupiter.api.Assertions.*;

import com.calbetra.model.ConstraintsException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class ValueAdaptersTest {

	/**
	 * Parses without namespace awareness and returns the root element, whose text the adapters
	 * read; an empty element such as <b/> parses to null.
	 */
	private static Node element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	void eachAdapterParsesAndUnparsesItsKind() throws Exception {
		DefaultBooleanAdapter bool = new DefaultBooleanAdapter();
		assertEquals(true, bool.parse(element("<b>1</b>"), "f"));
		assertEquals(false, bool.parse("0", "f"));
		assertEquals(true, bool.parse("TRUE", "f"));
		assertNull(bool.parse(element("<b/>"), "f"));
		// Numbers work too: 1.0 is true for the yes/no adapter and false for the reverse one,
		// which also writes true as "0".
		assertEquals(true, new YesNoBooleanAdapter().parse(1.0, "f"));
		assertEquals("0", new YesNoBooleanAdapter().unparse(false));
		assertEquals(false, new ReverseYesNoBooleanAdapter().parse(1.0, "f"));
		assertEquals("0", new ReverseYesNoBooleanAdapter().unparse(true));

		Calendar day = new GregorianCalendar(2007, Calendar.DECEMBER, 1);
		DefaultDateAdapter date = new DefaultDateAdapter();
		// Day and month without leading zeros are read, and unparse pads them, giving
		// "01.12.2007".
		assertEquals(day.getTime(), ((Calendar) date.parse(element("<d>1.12.2007</d>"), "f")).getTime());
		assertEquals("01.12.2007", date.unparse(day));
		assertNull(date.parse(element("<d/>"), "f"));
		FK1DateAdapter fk1 = new FK1DateAdapter();
		assertEquals(day.getTime(), ((Calendar) fk1.parse("2007-12-01", "f")).getTime());
		assertEquals("2007-12-01", fk1.unparse(day));
		XMLDateTimeAdapter dateTime = new XMLDateTimeAdapter();
		Calendar parsed = (Calendar) dateTime.parse("2007-12-01T10:15:00Z", "f");
		// The hour read back is the 10 of the text, and the round trip through unparse keeps the
		// same instant in milliseconds.
		assertEquals(10, parsed.get(Calendar.HOUR_OF_DAY));
		assertEquals(parsed.getTimeInMillis(), ((Calendar) dateTime.parse(dateTime.unparse(parsed), "f")).getTimeInMillis());
		DateToYearAdapter year = new DateToYearAdapter();
		assertEquals(2007L, year.parse(element("<d>1.12.2007</d>"), "f"));
		// A year is written as the last day of that year.
		assertEquals("31.12.1999", year.unparse(1999L));
		assertNull(year.parse(element("<d/>"), "f"));

		assertEquals(2.5, new DefaultFloatAdapter().parse("2.5", "f"));
		// With 2 as first argument 3.5 gets two decimals; with 1 as second argument 2.46 is
		// rounded to one, giving "2.5".
		assertEquals("3.50", new DefaultFloatAdapter(2, null).unparse(3.5));
		assertEquals("2.5", new DefaultFloatAdapter(null, 1).unparse(2.46));
		// The fraction is cut, not rounded: "3.9" gives 3 and "7.8" gives "7".
		assertEquals(3L, new DefaultIntegerAdapter().parse("3.9", "f"));
		assertEquals("7", new DefaultIntegerAdapter().unparse("7.8"));
		// Leading zeros are dropped and "4.0" counts as no integer text, giving null; the
		// forgiving variant drops the dash of "12-34".
		assertEquals("7", new StringIntegerAdapter().unparse("007"));
		assertNull(new StringIntegerAdapter().unparse("4.0"));
		assertEquals("1234", new StringIntegerForgivingAdapter().unparse("12-34"));
		assertNull(new DefaultTextAdapter().parse("", "f"));
		assertEquals("x y", new DefaultStringAdapter().parse("x y", "f"));
	}

	@Test
	void badInputIsRefusedWhereTheAdapterChecksIt() throws Exception {
		// 2.0 is neither yes nor no, and the reverse adapter refuses the text "1" although it
		// takes the number 1.0.
		assertThrows(ConstraintsException.class, () -> new YesNoBooleanAdapter().parse(2.0, "f"));
		assertThrows(ConstraintsException.class, () -> new ReverseYesNoBooleanAdapter().parse("1", "f"));
		assertThrows(ConstraintsException.class, () -> new DefaultDateAdapter().parse("2007-12-01", "f"));
		// The day must exist: 31 February is refused rather than rolled over into March.
		assertThrows(ConstraintsException.class, () -> new DefaultDateAdapter().parse("31.2.2007", "f"));
		assertThrows(ConstraintsException.class, () -> new FK1DateAdapter().parse("1.12.2007", "f"));
		// A bare year is no date for this adapter, although it returns a year.
		assertThrows(ConstraintsException.class, () -> new DateToYearAdapter().parse(element("<d>2007</d>"), "f"));
		assertThrows(ConstraintsException.class, () -> new DefaultFloatAdapter().parse(Double.NaN, "field"));
		assertNull(new DefaultFloatAdapter().parse(Double.NaN, ""));
		assertThrows(ConstraintsException.class, () -> new DefaultIntegerAdapter().parse(Double.NaN, "field"));
		// A boxed Integer is refused, where the text "3.9" was accepted above.
		assertThrows(ConstraintsException.class, () -> new DefaultIntegerAdapter().parse(5, "f"));
	}
}
