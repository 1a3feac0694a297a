/*
 * Holds a current and an imported value as Boolean, passing whatever reaches either setter through
 * convertToBoolean. Instance conversion runs in lenient mode: failures are logged and the stored
 * value becomes null. The static toBoolean runs in strict mode and throws
 * ContainerConstraintsException instead. convert sends updateValue from ConvertingContainer down
 * the same lenient path.
 */
package com.calbetra.data.container;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Document;
import com.calbetra.data.DocumentVisitor;
import com.calbetra.data.Group;

import java.io.IOException;

public class BooleanContainer extends AbstractContainer implements AdapterBase {
	private static final long serialVersionUID = 5542311672826870830L;

	private Boolean importedValue;
	private Boolean value;

	public BooleanContainer(Group group) {
		super(group);
	}
	
	@Override
	public void setValue(Object val) {
		value = convertValue(val);
	}

	@Override
	public void setImportedValue(Object importedValue) {
		this.importedValue = convertValue(importedValue);
	}

	/**
	 * Passes the container's name so a logged failure names the node. With errorOnFailure false,
	 * the conversion logs a warning and returns null rather than throwing.
	 */
	protected Boolean convertValue(Object value) {
		Boolean v = null;
		try {
			v = convertToBoolean(value, getName(), false);
		} catch (ContainerConstraintsException e) {
			getLogger().error("#convertValue: error converting value:{}", value, e);
		}
		return v;
	}
	
	public static Boolean toBoolean(Object value) throws ContainerConstraintsException {
		return convertToBoolean(value, null, true);
	}

	/**
	 * Accepts only Boolean and String. A String goes through Boolean.valueOf, which never yields
	 * null, so "TRUE" gives true and "yes" gives false. Any other type, such as Integer 1, leaves
	 * v null and is reported as a failure.
	 */
	public static Boolean convertToBoolean(Object value, String nodeName, boolean errorOnFailure) throws ContainerConstraintsException {
		if (value == null) {
			return null;
		}

		Boolean v = null;
		if (value instanceof Boolean) {
			v = (Boolean) value;
		} else if (value instanceof String) {
			v = Boolean.valueOf((String) value);
		}

		if (v == null) {
			reportConversionFailure(v, "boolean", nodeName, errorOnFailure);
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
	public void accept(DocumentVisitor visitor) throws IOException {
		visitor.beginValue(this);
	}

	@Override
	public Document.ValueTypeHandler getType() {
		return Document.ValueType.BOOLEAN;
	}

	@Override
	protected Object convert(Object value) {
		return convertValue(value);
	}	
}
