/*
 * Reads numeric XPath results as Long and writes them back as whole-number text, truncating any
 * fraction in both directions.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class DefaultIntegerAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        if (unparsedValue == null) return null;

        // As with floats, NaN with source text is an error naming that text, and NaN without any
        // is absent.
        if(unparsedValue.equals(Double.NaN) && sourceValue != null && !sourceValue.equals("")){
            throw new ConstraintsException("problem.parser",new Object[]{"", sourceValue});
        }else if(unparsedValue.equals(Double.NaN)){
            return null;
        }

        // A Long is already parsed and passes straight through.
        if (unparsedValue instanceof Long){
            return unparsedValue;
        }else if (unparsedValue instanceof String){
            // Strings go through Double, so the text 3.9 parses to 3 rather than failing.
            unparsedValue = Double.parseDouble(unparsedValue.toString());
        }
        if(unparsedValue instanceof Double && !Double.isNaN(((Double)unparsedValue).doubleValue())){
            return new Long(((Double)unparsedValue).longValue());
        }

        // Any other type, including Integer, is logged and rejected.
        getLogger().error("#parse: unparsedValue:{}", unparsedValue);
        throw new ConstraintsException("problem.parser",new Object[]{"", unparsedValue});
    }

    public String unparse(Object parsedValue){
        if(parsedValue == null) return null;
        try{
            // The cast to long truncates toward zero, so 12.7 exports as 12 and -12.7 as -12;
            // non-numeric text is logged and yields null.
            return "" + (long)Double.parseDouble(parsedValue.toString());
        } catch (NumberFormatException e){
            getLogger().error("Unparsing error: {} is not parsable as a Long.", parsedValue);
            return null;
        }
    }

    public QName xpathType(){
        return XPathConstants.NUMBER;
    }
}
