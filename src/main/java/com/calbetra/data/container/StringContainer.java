/*
 * Holds current and imported values as text, turning any input into its string form with
 * StringUtils.toStringOrNull. Conversion here has no failure path, so unlike the numeric
 * containers it never logs or throws. updateValue compares the converted text with the stored
 * text.
 */
package com.calbetra.data.container;

import com.calbetra.data.Document;
import com.calbetra.data.DocumentVisitor;
import com.calbetra.data.Group;
import com.calbetra.text.StringUtils;

import java.io.IOException;

public class StringContainer extends AbstractContainer {
	private static final long serialVersionUID = 5179350385792341010L;

	private String importedValue;
	private String value;

	public StringContainer(Group group) {
		super(group);
	}

	/**
	 * Narrows the return type to String, which lets the setters below assign the result straight
	 * to the String fields.
	 */
	@Override
	protected String convert(Object newValue) {
		return convertToString(newValue, getName());
	}

	/**
	 * Static entry point with no node name, for converting a value outside any container.
	 */
	public static String toStringValue(Object value) {
		return convertToString(value, null);
	}

	public static String convertToString(Object value, String nodeName) {
		return StringUtils.toStringOrNull(value);
	}

	@Override
	public Object getImportedValue()  {
		return importedValue;
	}
	
	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * Both setters store converted text, keeping value and importedValue as String or null.
	 */
	@Override
	public void setValue(Object val) {
		value = convert(val);
	}
	
	@Override
	public void setImportedValue(Object importedValue) {
		this.importedValue = convert(importedValue);
	}

	@Override
	public void accept(DocumentVisitor visitor) throws IOException {
		visitor.visitValue(this);
	}

	@Override
	public Document.ValueTypeHandler getType() {
		return Document.ValueType.STRING;
	}
}
