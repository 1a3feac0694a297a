package com.calbetra.model.constraints;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;

import java.util.Locale;

/**
 * Constraints of values that are shown as a text of their own (the text of an enumeration entry,
 * for instance) rather than as the value itself.
 */
public interface TextValueConstraints extends ValueConstraints {

	/**
	 * @return the text shown for the value at the given context, null when there is no value
	 */
	String getValueText(Document document, Context context, Locale locale) throws GroupException;
}
