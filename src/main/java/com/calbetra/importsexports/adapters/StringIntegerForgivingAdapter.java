/*
 * Keeps imported values as text and on export strips every non-digit character, returning null
 * when no digit remains.
 */
package com.calbetra.importsexports.adapters;

import com.calbetra.model.ConstraintsException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

public class StringIntegerForgivingAdapter implements IValueAdapter {

    public QName xpathType() {
        return XPathConstants.STRING;
    }

    public Object parse(Object unparsedValue, String sourceValue) throws ConstraintsException {
        return unparsedValue == null ? null : unparsedValue.toString();
    }

    public String unparse(Object parsedValue) {
        if (parsedValue == null) {
            return null;
        }
        String numberString = parsedValue.toString();
        // For example 12-34 a becomes 1234, 4.2 becomes 42, and -5 loses its sign to become 5.
        String clipped = numberString.replaceAll("[\\D]", "");
        return clipped.length() == 0 ? null : clipped;
    }

}
