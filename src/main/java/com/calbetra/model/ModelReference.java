/*
 * Declares read and write access to one value by document and context, shared by value nodes and
 * references to them. Reads tell apart the effective value, which gives the value on disable when
 * the node is disabled, the stored real value and the imported value. Writes go through
 * updateValue, recalculateAndUpdate or resetValue. Each takes update flags that decide whether the
 * change is reported, handled and propagated. confirmUpdate lets the change handlers ask for
 * confirmation before updateValue runs.
 */
package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.action.AlertResult;
import com.calbetra.model.constraints.ValueConstraints;

/**
 * Access to one value of a document by context: what a value node offers for its own containers,
 * and what a reference to a value node offers for the node it names.
 */
public interface ModelReference {

	/**
	 * @return the value in the context; the value on disable when the node is disabled and has
	 *         one
	 */
	Object getValue(Document document, Context context) throws GroupException;

	/**
	 * @return the stored value in the context, whether the node is enabled or not
	 */
	Object getRealValue(Document document, Context context) throws GroupException;

	/**
	 * @return the value imported into the context, if any
	 */
	Object getImportedValue(Document document, Context context) throws GroupException;

	/**
	 * Reads the calculated state of the stored value; compare mustCalculate, which tells whether
	 * the value is to be computed from the expression in the context.
	 */
	boolean isCalculated(Document document, Context context) throws GroupException;

	/**
	 * @return true if the value is to be computed from the node's expression in the context
	 */
	boolean mustCalculate(Document document, Context context) throws GroupException;

	/**
	 * Tells whether the value must be filled in the context.
	 */
	boolean isMandatory(Document document, Context context) throws GroupException;

	/**
	 * Tells whether a calculated value may be overwritten by hand in the context; isOverridden
	 * tells whether it was.
	 */
	boolean isOverridable(Document document, Context context) throws GroupException;

	/**
	 * @return true if a calculated value was overwritten by hand
	 */
	boolean isOverridden(Document document, Context context) throws GroupException;

	/**
	 * Sets the value in the context and propagates the change.
	 *
	 * @return the alert a change handler asks to show, or null
	 */
	AlertReference updateValue(Document document, Context context, Object value, ChangeEvent event, UpdateFlags flags)
			throws GroupException, ContextException, ConstraintsException;

	/**
	 * Recomputes the value in the context and, when it changed, processes the update as
	 * {@link #updateValue} would.
	 */
	void recalculateAndUpdate(Document document, Context context, ChangeEvent event, UpdateFlags flags)
			throws GroupException, ContextException, ConstraintsException;

	/**
	 * Sets the default value in the context.
	 */
	void resetValue(Document document, Context context, ChangeEvent event, UpdateFlags flags)
			throws GroupException, ContextException, ConstraintsException;

	/**
	 * Asks the change handlers whether the value may be set in the context, before it is set.
	 *
	 * @return the confirmation asked for, or null when none is needed
	 */
	AlertResult confirmUpdate(Document document, Context context, Object value)
			throws GroupException, ContextException, ConstraintsException;

	/**
	 * @return the constraints that apply to the value in the context
	 */
	ValueConstraints getConstraints(Document document, Context context);

	/**
	 * @return the constraints that apply to the value in every context
	 */
	ValueConstraints getStaticConstraints();

	/**
	 * @return the id of the message shown for an imported value
	 */
	String getImportedMessageId(Document document, Context context) throws ContainerException, GroupException;

	/**
	 * @return the id of the model action to run after the imported value was transferred, or null
	 */
	String getPostimportTransferActionId();
}
