/*
 * Reads a numeric 0 or 1 from XPath as false or true and writes Booleans back as 0 or 1, rejecting
 * any other number.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class YesNoBooleanAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        // Double.equals treats NaN as equal to NaN, so a missing number is absent rather than an
        // error.
        if(unparsedValue == null || unparsedValue.equals(Double.NaN)) return null;

        if(unparsedValue == null || !(unparsedValue instanceof Double) || Double.isNaN(((Double)unparsedValue).doubleValue())){
            getLogger().error("#parse: unparsedValue:{}", unparsedValue);
            throw new ConstraintsException("problem.parser",new Object[]{"", unparsedValue});
        }

        Double value = (Double)unparsedValue;
        // intValue truncates toward zero, so 1.9 counts as 1 and becomes true, and -0.5 counts as
        // 0 and becomes false; 2 is rejected below.
        int i = value.intValue();
        if(i == 0){
            return false;
        } else if(i == 1){
            return true;
        } else{
            String message = "Error parsing from " + i + " yes/no to boolean: the accepted values are 0 and 1";
            getLogger().error("#parse: {}", message);
            throw new ConstraintsException("problem.parser",new Object[]{unparsedValue, message});
        }
    }

    public String unparse(Object parsedValue){
        if(parsedValue == null) return null;
        return ((Boolean)parsedValue).booleanValue() ? "1" : "0";
    }

    public QName xpathType(){
        return XPathConstants.NUMBER;
    }
}
