/*
 * Declares a value node that stores one value per data group in a flagged container. Callers first
 * fetch the container for a document and context with getValueContainer, which may return null
 * when none exists yet. They then read the value, the real value, the imported value and the
 * calculated, overridden and mandatory flags from it. The update flags decide how much of the
 * update pipeline runs.
 */
package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.GroupException;

/**
 * A value node: one value per data group, held in a {@link FlaggedValueElement} whose flags tell
 * whether the value is overridden, mandatory and calculated.
 */
public interface ModelInstance extends ModelReference, ContentNode {

	/**
	 * Who makes an update, which decides how it is processed.
	 */
	public enum UpdateFlags {
		/** The value is only stored: no dirty mark, no change reported, no handler, no propagation. */
		NONE,
		/** An update made by the program: reported and propagated, with the change handler. */
		INTERNAL,
		/** An update made by the user: as INTERNAL, with the user change handler as well. */
		USER
	}

	/**
	 * @return the type of the data element the value is stored in
	 */
	Document.ValueType getValueContainerType();

	/**
	 * @return the value container of the node in the context, or null when none exists yet
	 */
	FlaggedValueElement getValueContainer(Document document, Context context) throws ContainerException, GroupException;

	/**
	 * These container-based overloads match the document-and-context getters of ModelReference;
	 * they spare the lookup when the caller already holds the container.
	 */
	Object getValue(FlaggedValueElement container);

	Object getRealValue(FlaggedValueElement container);

	Object getImportedValue(FlaggedValueElement container);

	void setImportedValue(Document document, Context context, Object value) throws GroupException;

	void setImportedValue(FlaggedValueElement container, Object value);

	boolean isCalculated(FlaggedValueElement container);

	boolean isOverridden(FlaggedValueElement container);

	boolean isMandatory(FlaggedValueElement container);

	/**
	 * @return true if an imported value may be transferred into the node
	 */
	boolean isImportTransferable(Document document, Context context) throws GroupException;

	/**
	 * @return the code of the message shown when a value cannot be read
	 */
	String getWrongFormatMessageCode(Document document, Context context) throws GroupException;
}
