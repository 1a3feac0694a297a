/*
 * Reduces a date to its year as a Long on import and expands a year to the last day of that year
 * on export. On import it reads the date text from a DOM node selected by XPath.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.date.DateConverter;
import com.calbetra.model.ConstraintsException;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class DateToYearAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        if(unparsedValue == null) return null;
        // A Calendar that is already parsed skips the text handling; any other non-null value is
        // treated as a DOM Node.
        if(unparsedValue instanceof Calendar) return new Long(((Calendar)unparsedValue).get(Calendar.YEAR));

        // The date text is the value of the element's first child node; an empty element has none.
        Node child = ((Node)unparsedValue).getChildNodes().item(0);
        String content = child == null ? null : child.getNodeValue();
        if(content == null) {
            return null;
        }

        try{
            return new Long(DateConverter.parse(content.toString()).get(Calendar.YEAR));
        }catch(IllegalArgumentException e){
            // A parse failure is logged and becomes a ConstraintsException carrying the raw value
            // and the parser message.
            getLogger().error("#parse: unparsedValue:{}", unparsedValue, e);
            throw new ConstraintsException("problem.parser",new Object[]{unparsedValue, e.getMessage()});
        }
    }

    public String unparse(Object value){
        if(value == null || !(value instanceof Number)){
            return null;
        }
        // Fractions are truncated, so 7.9 exports as the year 7.
        int year = ((Number)value).intValue();
        return DateConverter.format(new GregorianCalendar(year, Calendar.DECEMBER, 31));
    }

    public QName xpathType(){
        return XPathConstants.NODE;
    }
}
