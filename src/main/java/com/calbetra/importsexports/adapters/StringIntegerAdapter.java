/*
 * Imports string values unchanged and on export normalizes them to integer text, dropping anything
 * not parsable as an int.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class StringIntegerAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        return unparsedValue == null ? null : unparsedValue.toString();
    }

    public String unparse(Object parsedValue){
        if(parsedValue == null) return null;
        try{
            // Parsing and printing normalizes the form, so 007 exports as 7; 4.2 or a value beyond
            // int range is logged and yields null.
            return Integer.parseInt(parsedValue.toString()) + "";
        } catch (NumberFormatException e){
            getLogger().error("Unparsing error: {} is not parsable as an int.", parsedValue);
            return null;
        }
    }

    public QName xpathType(){
        return XPathConstants.STRING;
    }
}
