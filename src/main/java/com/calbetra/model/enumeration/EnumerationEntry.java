/*
 * Holds the fixed description of one enumeration entry: its stored value, text keys, own display
 * text and favorite flag. Subclasses supply the parts that may depend on a context, which are text
 * parameters and inclusion. The enumeration reads these getters to pick an entry by value and then
 * to choose between the display text and a title looked up by key. Everything except the
 * null-entry flag is final after construction.
 */
package com.calbetra.model.enumeration;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;

/**
 * One entry of an enumeration: the value stored in the document and what tells its text, either a
 * display text of its own or a text key that the enumeration resolves (with the text parameters)
 * in the enumeration titles.
 */
public abstract class EnumerationEntry {

	private final String value;
	private final String textKey;
	private final String shortTextKey;
	private final String displayText;
	private final boolean favorite;
	/**
	 * Not set by the constructor. EntryNode sets it after creating the entry, and by default it is
	 * true exactly when the value is null.
	 */
	private boolean nullEntry;

	protected EnumerationEntry(String value, String textKey, String shortTextKey, String displayText, boolean favorite) {
		this.value = value;
		this.textKey = textKey;
		this.shortTextKey = shortTextKey;
		this.displayText = displayText;
		this.favorite = favorite;
	}

	/**
	 * @return the value of the entry, null for an entry that stands for "no value"
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the key of the entry's text in its enumeration, or null
	 */
	public String getTextKey() {
		return textKey;
	}

	/**
	 * @return the key of the entry's short text in its enumeration, or null
	 */
	public String getShortTextKey() {
		return shortTextKey;
	}

	/**
	 * @return the text of the entry itself; when null the text comes from the text key
	 */
	public String getDisplayText() {
		return displayText;
	}

	/**
	 * @return true for an entry offered first (among the favorites)
	 */
	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * @return true for the entry that stands for "no value"
	 */
	public boolean isNullEntry() {
		return nullEntry;
	}

	/**
	 * The only mutable property, and independent of the value, so an entry with a non-null value
	 * may still be flagged.
	 */
	public void setNullEntry(boolean nullEntry) {
		this.nullEntry = nullEntry;
	}

	/**
	 * @return the parameters of the entry's text at the given context, or null
	 */
	public abstract Object[] getTextParams(Document document, Context context) throws GroupException;

	/**
	 * @return true if the entry is offered at the given context
	 */
	public abstract boolean isIncluded(Document document, Context context) throws GroupException;

	@Override
	public String toString() {
		// The value is printed as it is, e.g. DynamicEntry[null] for an entry without a value.
		return getClass().getSimpleName() + "[" + value + "]";
	}
}
