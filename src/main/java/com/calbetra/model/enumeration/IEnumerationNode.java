package com.calbetra.model.enumeration;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeSource;

import java.util.List;
import java.util.Locale;

/**
 * An enumeration: the list of entries a STRING node may be restricted to. An enumeration whose
 * entries depend on the document is not static; it tells its dependents when the entries may have
 * changed.
 */
public interface IEnumerationNode extends ChangeSource {

	/**
	 * @return true if the entries, their inclusion and texts do not depend on the document
	 */
	boolean isStatic();

	/**
	 * @return every entry, wherever it is included
	 */
	List<EnumerationEntry> getAllPossibleEntries();

	/**
	 * @return the entries included at the given context
	 */
	List<EnumerationEntry> getEntries(Document document, Context context) throws GroupException;

	/**
	 * @param inclusive true to list every entry (each one tells through isIncluded whether it is
	 *            included at the context), false for the included entries only
	 */
	List<EnumerationEntry> getEntries(Document document, Context context, boolean inclusive) throws GroupException;

	/**
	 * @return the value of the entry included at the given context whose value equals the text,
	 *         ignoring case, or null if there is none
	 */
	String getValue(Document document, Context context, String text) throws GroupException;

	/**
	 * @return the text of the given key in this enumeration's titles, formatted with the
	 *         parameters; null for a null key or when the titles are missing
	 */
	String getEntryText(Locale locale, String textKey, Object[] params);

	/**
	 * @return the text of the entry included at the given context with the given value, or null
	 */
	String getTextForValue(Locale locale, Document document, Context context, Object value) throws GroupException;

	/**
	 * @return the short text of the entry included at the given context with the given value (its
	 *         text when it has no short text), or null
	 */
	String getShortTextForValue(Locale locale, Document document, Context context, Object value) throws GroupException;

	/**
	 * @return the text of the entry with the given value, whether or not it is included, or null
	 */
	String getForcedTextForValue(Locale locale, Document document, Context context, String value) throws GroupException;

	/**
	 * @return the short text of the entry with the given value, whether or not it is included, or
	 *         null
	 */
	String getForcedShortTextForValue(Locale locale, Document document, Context context, String value) throws GroupException;
}
