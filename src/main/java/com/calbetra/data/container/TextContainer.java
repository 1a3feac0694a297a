/*
 * Stores current and imported values as strings produced by StringUtils.toStringOrNull. It reports
 * the TEXT value type and is visited through visitValueBody; its conversion and setter logic
 * otherwise matches StringContainer. Conversion cannot fail, so updateValue just compares the
 * converted text with the stored value.
 */
package com.calbetra.data.container;

import com.calbetra.data.Document;
import com.calbetra.data.DocumentVisitor;
import com.calbetra.data.Group;
import com.calbetra.text.StringUtils;

import java.io.IOException;

public class TextContainer extends AbstractContainer {
	private static final long serialVersionUID = 1679350385792341010L;

	private String importedValue;
	private String value;

	public TextContainer(Group group) {
		super(group);
	}
	
	/**
	 * Narrows the return type to String, so the setters assign the result without a cast.
	 */
	@Override
	protected String convert(Object newValue) {
		return convertToText(newValue, getName());
	}

	/**
	 * Static entry point with no node name, for converting a value outside any container.
	 */
	public static String toTextValue(Object value) {
		return convertToText(value, null);
	}

	public static String convertToText(Object value, String nodeName) {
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
	 * Both setters call convert directly, so getValue and getImportedValue hold values already
	 * passed through toStringOrNull.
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
		visitor.visitValueBody(this);
	}

	@Override
	public Document.ValueTypeHandler getType() {
		return Document.ValueType.TEXT;
	}	
}
