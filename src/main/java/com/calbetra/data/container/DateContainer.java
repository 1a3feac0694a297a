/*
 * Holds current and imported values as Calendar. Instance setters and updateValue convert through
 * convertToDate in lenient mode, while the static toDate uses strict mode and throws on failure.
 * Strings are tried with two parsers in turn before the conversion counts as failed.
 */
package com.calbetra.data.container;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Document;
import com.calbetra.data.DocumentVisitor;
import com.calbetra.data.Group;
import com.calbetra.date.DateConverter;
import com.calbetra.text.DateFormats;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateContainer extends AbstractContainer implements AdapterBase {
	private static final long serialVersionUID = -5395914265390814991L;

	private Calendar importedValue;
	private Calendar value;

	public DateContainer(Group group) {
		super(group);
	}

	protected Calendar convertValue(Object v) {
		Calendar value = null;
		try {
			value = convertToDate(v, getName(), false);
		} catch (ContainerConstraintsException e) {
			getLogger().error("#convertValue: error converting value:{}", v, e);
		}
		return value;
	}
	
	public static Calendar toDate(Object value) throws ContainerConstraintsException {
		return convertToDate(value, null, true);
	}

	public static Calendar convertToDate(Object value, String nodeName, boolean errorOnFailure) throws ContainerConstraintsException {
		if (value == null) {
			return null;
		}

		Calendar v = null;
		// A Calendar argument is stored as the same object rather than a copy, so later changes
		// the caller makes to it show in the container.
		if( value instanceof Calendar ) {
			v = (Calendar)value;
		} else if( value instanceof Date ) {
			// A Date is wrapped in a new GregorianCalendar in the default time zone and locale,
			// and setTime gives it the Date's instant.
			v = new GregorianCalendar();
			v.setTime((Date)value);
		} else if( value instanceof String ) {
			// DateConverter.parse is tried first, and DateFormats.parseDate runs only when it
			// returns null. A string both accept is therefore read by the first parser.
			v = DateConverter.parse((String)value, false, false);
			if (v == null) {
				v = DateFormats.parseDate((String) value);
			}
		}
		
		// Types other than Calendar, Date and String, such as a Long timestamp, leave v null and
		// count as a failure.
		if (v == null) {
			reportConversionFailure(v, "date", nodeName, errorOnFailure);
		}
		return v;
	}
	
	@Override
	public Object getImportedValue()  {
		return importedValue;
	}
	
	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object val) {
		value = convertValue(val);
	}
	
	@Override
	public void setImportedValue(Object importedValue) {
		this.importedValue = convertValue(importedValue);
	}

	@Override
	public void accept(DocumentVisitor visitor) throws IOException {
		visitor.visitValueAttributes(this);
	}

	@Override
	public Document.ValueTypeHandler getType() {
		return Document.ValueType.DATE;
	}

	@Override
	protected Object convert(Object value) {
		return convertValue(value);
	}	
}
