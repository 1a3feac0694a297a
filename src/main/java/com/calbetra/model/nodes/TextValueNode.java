package com.calbetra.model.nodes;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.model.constraints.StringConstraints;
import com.calbetra.model.enumeration.EnumerationEntry;
import com.calbetra.model.enumeration.IEnumerationNode;

import java.util.List;
import java.util.Locale;

/**
 * A node of STRING values that may be restricted to the entries of an enumeration (or of a source
 * table) and is then shown through the entries' texts.
 */
public interface TextValueNode extends StringConstraints {

	/**
	 * @return the id of the enumeration of this node, or null
	 */
	String getEnumId();

	/**
	 * @return true when only the values of the enumeration entries are accepted
	 */
	boolean isValueRestrictedToEnum();

	/**
	 * @return true when the entries of the enumeration do not depend on the document
	 */
	boolean isEnumStatic();

	/**
	 * @return the entries offered at the given context, or null when the node has no enumeration
	 */
	List<EnumerationEntry> getEnumEntries(Document document, Context context) throws GroupException;

	/**
	 * @param inclusive true to list also the entries that are not included at the context (each
	 *            one tells through isIncluded)
	 * @return the entries at the given context, or null when the node has no enumeration
	 */
	List<EnumerationEntry> getEnumEntries(Document document, Context context, boolean inclusive) throws GroupException;

	/**
	 * @return the enumeration that applies at the given context, or null
	 */
	IEnumerationNode getCurrentEnum(Context context);

	/**
	 * @return the enumeration of this node, or null
	 */
	IEnumerationNode getEnumeration();

	/**
	 * @return the short text shown for the value at the given context, null when there is no value
	 */
	String getShortValueText(Document document, Context context, Locale locale) throws GroupException;

	/**
	 * @return the text shown for the imported value at the given context
	 */
	String getImportedValueText(Document document, Context context, Locale locale) throws GroupException;
}
