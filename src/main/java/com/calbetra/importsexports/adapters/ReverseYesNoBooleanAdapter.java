/*
 * Reads a numeric 0 or 1 as an inverted Boolean, where 0 means true and 1 means false, and writes
 * true back as 0 and false as 1.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class ReverseYesNoBooleanAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        // Double.equals treats NaN as equal to NaN, so a missing number is absent rather than an
        // error.
        if(unparsedValue == null || unparsedValue.equals(Double.NaN)) return null;

        // Only a Double passes, which matches the NUMBER result type requested from XPath.
        if(unparsedValue == null || !(unparsedValue instanceof Double) || Double.isNaN(((Double)unparsedValue).doubleValue())){
            getLogger().error("#parse: unparsedValue:{}", unparsedValue);
            throw new ConstraintsException("problem.parser",new Object[]{"", unparsedValue});
        }

        Double value = (Double)unparsedValue;
        // intValue truncates, so 0.6 counts as 0 and becomes true, while 2 or -1 is rejected
        // below.
        int i = value.intValue();
        if(i == 0){
            return true;
        } else if(i == 1){
            return false;
        } else{
            String message = "Error parsing from " + i + " yes/no to boolean: the accepted values are 0 and 1";
            getLogger().error("{}", message);
            throw new ConstraintsException("problem.parser",new Object[]{unparsedValue, message});
        }
    }

    public String unparse(Object parsedValue){
        if(parsedValue == null) return null;
        return ((Boolean)parsedValue).booleanValue() ? "0" : "1";
    }

    public QName xpathType(){
        return XPathConstants.NUMBER;
    }
}
