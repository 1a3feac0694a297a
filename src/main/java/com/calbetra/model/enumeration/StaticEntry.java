/*
 * Holds text parameters and inclusion as plain fields, ignoring the document and context they are
 * asked with. The answers stay whatever the setters last stored.
 */
package com.calbetra.model.enumeration;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * An entry whose text parameters and inclusion are fixed: a snapshot of an entry taken at one
 * context. It is included unless told otherwise.
 */
public class StaticEntry extends EnumerationEntry {

	private Object[] textParams;
	/**
	 * Starts true, so an entry that is never told otherwise is included at every context.
	 */
	private boolean included = true;

	public StaticEntry(String textKey, String shortTextKey, String value, String displayText, boolean favorite) {
		super(value, textKey, shortTextKey, displayText, favorite);
	}

	public void setTextParams(Object[] textParams) {
		this.textParams = textParams;
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	@Override
	public Object[] getTextParams(Document document, Context context) {
		// Returns the stored array itself, not a copy; null until setTextParams is called.
		return textParams;
	}

	@Override
	public boolean isIncluded(Document document, Context context) {
		return included;
	}
}
