/*
 * Passes string XPath results through as text and treats an empty string as absent on both import
 * and export.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class DefaultStringAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        // Only the exact empty string becomes null; whitespace-only text is kept.
        return unparsedValue == null || unparsedValue.equals("") ? null : unparsedValue.toString();
    }

    public String unparse(Object parsedValue){
        return parsedValue == null || parsedValue.equals("") ? null : parsedValue.toString();
    }

    public QName xpathType(){
        return XPathConstants.STRING;
    }
}
