/*
 * Text node binding: turns any input into its string form, treats an empty string as no value, and
 * reports TEXT as its value type.
 */
package com.calbetra.model.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.model.constraints.TextValueConstraints;
import com.calbetra.text.StringUtils;

import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Text node: free, possibly multi-line text, kept as entered.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textType")
public class TextNode extends AbstractTextNode implements TextValueConstraints {

    @Override
    public Document.ValueType getValueType() {
        return Document.ValueType.TEXT;
    }

    /**
     * Any value is kept as its text; an empty text counts as no value.
     */
    @Override
    protected Object convertValue(Document document, Context context, Object value) {
        // Null passes through, so a cleared value stays unset.
        if (value == null) {
            return null;
        }
        String text = value.toString();
        // For example, the Integer 42 becomes "42" while "" becomes null; " " is kept, since only
        // length zero is tested.
        return text.length() > 0 ? text : null;
    }

    @Override
    protected String doParse(Object value) throws Exception {
        return value.toString();
    }

    @Override
    public String getValueText(Document document, Context context, Locale locale) throws GroupException {
        // The locale is not used; the text is shown as stored.
        return StringUtils.toStringOrNull(getValue(document, context));
    }
}
