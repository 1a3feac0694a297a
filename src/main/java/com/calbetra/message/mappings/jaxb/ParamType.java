package com.calbetra.message.mappings.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * How the value of a text parameter gives the parameter.
 */
@XmlType(name = "paramType")
@XmlEnum
public enum ParamType {
	/**
	 * The value is a message key; the parameter is its message.
	 */
	@XmlEnumValue("static")
	STATIC,
	/**
	 * The value is an expression; the parameter is its value in the document.
	 */
	@XmlEnumValue("dynamic")
	DYNAMIC
}
