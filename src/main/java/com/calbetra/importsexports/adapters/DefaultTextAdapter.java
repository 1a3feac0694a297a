/*
 * Carries string XPath results through unchanged as text, with null and the empty string both
 * mapping to null in either direction.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class DefaultTextAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        // Whitespace-only text is not empty and is kept as it is.
        return unparsedValue == null || unparsedValue.equals("") ? null : unparsedValue.toString();
    }

    public String unparse(Object parsedValue){
        return parsedValue == null || parsedValue.equals("") ? null : parsedValue.toString();
    }

    public QName xpathType(){
        return XPathConstants.STRING;
    }
}
