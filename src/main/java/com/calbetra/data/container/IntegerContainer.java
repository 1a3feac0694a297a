/*
 * Holds current and imported values as Long. Instance setters and updateValue convert leniently
 * through convertToLong, logging failures and storing null. The static toLong converts strictly
 * and throws. Fractional input is truncated rather than rejected, whether it arrives as a Double,
 * a Float or decimal text.
 */
package com.calbetra.data.container;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Document;
import com.calbetra.data.DocumentVisitor;
import com.calbetra.data.Group;

import java.io.IOException;

public class IntegerContainer extends AbstractContainer implements AdapterBase {
	private static final long serialVersionUID = 1479350385792341010L;

	private Long importedValue;
	private Long value;

	public IntegerContainer(Group group) {
		super(group);
	}
	
	protected Long convertValue(Object value) {
		Long v = null;
		try {
			v = convertToLong(value, getName(), false);
		} catch (ContainerConstraintsException e) {
			getLogger().error("#convertValue: error converting value:{}", value, e);
		}
		return v;
	}

	public static Long toLong(Object value) throws ContainerConstraintsException {
		return convertToLong(value, null, true);
	}

	public static Long convertToLong(Object value, String nodeName, boolean errorOnFailure) throws ContainerConstraintsException {
		if (value == null) {
			return null;
		}

		Long v = null;
		// Only Long, Integer, String, Double and Float are handled. Short, Byte, BigDecimal and
		// other types fall through as failures.
		if (value instanceof Long) {
			v = (Long) value;
		} else if (value instanceof Integer) {
			v = ((Integer) value).longValue();
		} else if( value instanceof String ) {
			// Whole-number text parses directly. Other text is read as a double and sent back
			// through the Double branch, so "3.7" becomes 3 and "-3.7" becomes -3 by truncation
			// toward zero.
			try {
				v = Long.parseLong((String)value);
			} catch( NumberFormatException ex ) {
				try {
					// Text that is not numeric at all throws from Double.parseDouble, lands in the
					// inner catch and is reported once after the if-chain.
					v = convertToLong(Double.parseDouble((String) value), nodeName, errorOnFailure);
				} catch( NumberFormatException notANumber ) {
					// not a number at all; reported below
				}
			}
		} else if (value instanceof Double) {
			// longValue truncates toward zero and saturates. NaN becomes 0, and values beyond the
			// long range become Long.MAX_VALUE or Long.MIN_VALUE.
			v = ((Double) value).longValue();
		} else if (value instanceof Float) {
			v = ((Float) value).longValue();
		}

		if (v == null) {
			reportConversionFailure(v, "integer", nodeName, errorOnFailure);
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
		visitor.endValue(this);
	}

	@Override
	public Document.ValueTypeHandler getType() {
		return Document.ValueType.INTEGER;
	}

	@Override
	protected Object convert(Object value) {
		return convertValue(value);
	}
}
