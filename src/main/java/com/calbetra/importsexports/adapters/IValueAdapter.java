package com.calbetra.importsexports.adapters;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.model.ConstraintsException;

import javax.xml.namespace.QName;

/**
 * Contract for a field converter. parse receives whatever XPath returns for the type given by
 * xpathType, and unparse returns the text to write, with null meaning no value.
 */
public interface IValueAdapter extends AdapterBase{
    //Turns Pre-processed XML value into a Java Object for validation
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException;

    //Turns Java Object into a String for serialization
    public String unparse(Object parsedValue);

    //Returns the QName for the expected return value in xpath hits
    //For example XPathConstants.NODE or XPathConstants.STRING
    public QName xpathType();
}
