/*
 * Parses dates with DateConverter and formats them back on export, where only Calendar values are
 * accepted. On import it takes a Calendar unchanged or reads the text inside a DOM node.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.date.DateConverter;
import com.calbetra.model.ConstraintsException;

import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

public class DefaultDateAdapter implements IValueAdapter{
    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException{
        // Double.equals treats NaN as equal to NaN, so a NaN XPath result counts as no date.
        if (unparsedValue == null || unparsedValue.equals(Double.NaN)) {
            return null;
        } else if (unparsedValue instanceof Calendar){
            return unparsedValue;
        }else{
            if(unparsedValue instanceof Node){
                // The date text is taken from the node's first child; an empty element has none.
                Node child = ((Node)unparsedValue).getChildNodes().item(0);
                unparsedValue = child == null ? null : child.getNodeValue();
            }

            if(unparsedValue == null) {
                return null;
            }

            try{
                // Any other object is parsed from its toString text.
                return DateConverter.parse(unparsedValue.toString());
            }catch(IllegalArgumentException e){
                // The failure is logged and rethrown as a ConstraintsException with the value and
                // the parser message.
                getLogger().error("#parse: unparsedValue:{}", unparsedValue, e);
                throw new ConstraintsException("problem.parser",new Object[]{unparsedValue, e.getMessage()});
            }
        }
    }

    public String unparse(Object parsedValue){
        // Non-Calendar values export as null rather than failing.
        if(parsedValue == null || !(parsedValue instanceof Calendar)){
            return null;
        }
        return DateConverter.format((Calendar)parsedValue);
    }

    public QName xpathType(){
        return XPathConstants.NODE;
    }
}
