/*
 * Asks XPath for a boolean result, passes it through unchanged on import and exports it with
 * toString.
 */
package com.calbetra.importsexports.adapters;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class DirectBooleanAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) {
        return unparsedValue;
    }

    public String unparse(Object parsedValue){
        return parsedValue == null ? null : parsedValue.toString();
    }

    public QName xpathType(){
        return XPathConstants.BOOLEAN;
    }
}
