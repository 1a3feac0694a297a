/*
 * Base for lookup adapters whose XPath hit is a string. It hands paired value lists to the
 * position-based mapping of its parent and counts null and empty text as absent.
 */
package com.calbetra.importsexports.adapters;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public abstract class AbstractStringAdapter extends AbstractValueAdapter{

    public AbstractStringAdapter(Object[] externalValues, Object[] internalValues){
        // Arrays.asList gives fixed-size list views, so the two arrays must line up index by
        // index.
        super(Arrays.asList(externalValues),Arrays.asList(internalValues));
    }
    public AbstractStringAdapter(List<Object> externalValues, List<Object> internalValues){
        super(externalValues, internalValues);
    }

    public QName xpathType(){
        return XPathConstants.STRING;
    }

    public boolean isPresent(Object object){
        return !(object == null || object.equals(""));
    }
}
