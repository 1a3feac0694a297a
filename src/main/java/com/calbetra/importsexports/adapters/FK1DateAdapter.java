/*
 * Converts date strings to Calendar through DateFormats and formats Calendar values back, turning
 * parse failures into ConstraintsException.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.text.DateFormats;
import com.calbetra.model.ConstraintsException;

import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class FK1DateAdapter implements IValueAdapter{

    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        // Null, empty text and a NaN XPath result all mean no date.
        if(unparsedValue == null || unparsedValue.equals("") || unparsedValue.equals(Double.NaN)) return null;
        try{
            return DateFormats.parse(unparsedValue.toString());
        }catch(Exception e){
            String message = "Error parsing " + unparsedValue + " as Calendar";
            getLogger().error("#parse: unparsedValue:{} - {}", new Object[]{unparsedValue, message, e});
            throw new ConstraintsException("problem.parser",new Object[]{unparsedValue, message});
        }
    }

    public String unparse(Object parsedValue){
        if(parsedValue == null) return null;
        try{
            return DateFormats.format((Calendar)parsedValue, false);
        } catch (ClassCastException e){
            getLogger().error("error unparsing {}", parsedValue, e);
            return null;
        }
    }

    public QName xpathType(){
        return XPathConstants.STRING;
    }
}
