/*
 * Converts between xs:dateTime text and Calendar, using a DatatypeFactory created on each call.
 * Bad text on import becomes a ConstraintsException, while export failures are logged and yield
 * null.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class XMLDateTimeAdapter implements IValueAdapter{

    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        // Null, empty text and a NaN XPath result mean no value.
        if(unparsedValue == null || unparsedValue.equals("") || unparsedValue.equals(Double.NaN)) return null;
        try{
            // XMLGregorianCalendar checks the lexical text, and the resulting GregorianCalendar
            // takes its zone from the offset in the text when one is given.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(unparsedValue.toString()).toGregorianCalendar();
        }catch(IllegalArgumentException e){
            // Malformed text is treated as a data error and reported without logging; only the
            // configuration failure below is logged.
            throw new ConstraintsException("problem.parser",new Object[]{unparsedValue, "Error parsing " + unparsedValue + " as xs:dateTime"});
        }catch(DatatypeConfigurationException e){
            String message = "Error parsing " + unparsedValue + " as xs:dateTime due to configuration error";
            getLogger().error("{}", message, e);
            throw new ConstraintsException("problem.parser",new Object[]{unparsedValue, message});
        }
    }

    public String unparse(Object parsedValue){
        if(parsedValue == null) return null;
        try{
            // Other Calendar types are copied into a GregorianCalendar by their instant in time.
            GregorianCalendar gc;
            if (parsedValue instanceof GregorianCalendar) {
              gc = (GregorianCalendar) parsedValue;
            } else {
              gc = new GregorianCalendar();
              // The copy uses the default time zone, so the exported offset is that zone's rather
              // than the source calendar's.
              gc.setTimeInMillis(((Calendar)parsedValue).getTimeInMillis());
            }

            return DatatypeFactory.newInstance().newXMLGregorianCalendar(gc).toXMLFormat();
        }catch(DatatypeConfigurationException e){
            getLogger().error("Error unparsing {} to xs:dateTime due to configuration error", parsedValue, e);
            return null;
        } catch (ClassCastException e){
            // A value that is not a Calendar is logged and exports as null.
            getLogger().error("Error unparsing {}", parsedValue, e);
            return null;
        }
    }

    public QName xpathType(){
        return XPathConstants.STRING;
    }
}
