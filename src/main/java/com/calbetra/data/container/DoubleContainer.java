package com.calbetra.data.container;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Document;
import com.calbetra.data.DocumentVisitor;
import com.calbetra.data.Group;

import java.io.IOException;

public class DoubleContainer extends AbstractContainer implements AdapterBase {
	private static final long serialVersionUID = 6079350385792341010L;

	private Double importedValue;
	private Double value;

	public DoubleContainer(Group group) {
		super(group);
	}

	protected Double convertValue(Object value) {
		Double v = null;
		try {
			v = convertToDouble(value, getName(), false);
		} catch (ContainerConstraintsException e) {
			getLogger().error("#convertValue: error converting value:{}", value, e);
		}
		return v;
	}

	public static Double toDouble(Object value) throws ContainerConstraintsException {
		return convertToDouble(value, null, true);
	}

	public static Double convertToDouble(Object value, String nodeName, boolean errorOnFailure) throws ContainerConstraintsException {
		if (value == null) {
			return null;
		}

		Double v = null;
		// A Double is kept as is. Any other Number is widened with doubleValue, so Integer 3 gives
		// 3.0. A Long beyond 2^53 may lose precision.
		if (value instanceof Double) {
			v = (Double) value;
		} else if (value instanceof Number) {
			v = ((Number) value).doubleValue();
		} else if (value instanceof String) {
			// Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3"
			// (1000.0) and "NaN". A NumberFormatException leaves v null, so the failure is
			// reported below.
			try {
				v = Double.parseDouble((String) value);
			} catch (NumberFormatException nr) {
				// ignore
			}
		}
		if (v == null) {
			reportConversionFailure(v, "float", nodeName, errorOnFailure);
		}
		return v;
	}

	@Override
	public Object getImportedValue() {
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
		visitor.visitValueFlags(this);
	}

	@Override
	public Document.ValueTypeHandler getType() {
		return Document.ValueType.FLOAT;
	}

	@Override
	protected Object convert(Object value) {
		return convertValue(value);
	}
}
