/*
 * Turns an XML node's text, or a ready Boolean, into a Boolean. It accepts 1 and 0 as well as true
 * and false, and writes a value back with toString.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class DefaultBooleanAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        if (unparsedValue == null) return null;
        if (unparsedValue instanceof Boolean) return unparsedValue;
        if (unparsedValue instanceof Node){
            // Only the first child node's value is read; an element with no children is absent.
            Node node = ((Node)unparsedValue).getChildNodes().item(0);
            if (node == null) return null;
            unparsedValue = node.getNodeValue();
        }
        if (unparsedValue == null) return null;
        else if ("1".equals(unparsedValue)){  //Some XML Imports express boolean values as "1" or "0" rather than "true" or "false"
            return true;
        }
        else if ("0".equals(unparsedValue)){
            return false;
        }
        else{
            // parseBoolean yields true only for true in any letter case, so text such as yes or 2
            // parses to false rather than failing.
            return Boolean.parseBoolean(unparsedValue.toString());
        }
    }

    public String unparse(Object parsedValue){
        if(parsedValue == null) return null;
        return parsedValue.toString();
    }

    public QName xpathType(){
        return XPathConstants.NODE;
    }
}
