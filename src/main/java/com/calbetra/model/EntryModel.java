/*
 * Declares the row operations of tabular nodes. Row contexts returned by getEntryContexts,
 * appendRow or insertRow are the handles taken by the context-based overloads of deleteRow,
 * clearRow, indexOf and rowHasContent. The int-based overloads address the same rows by their
 * position in the list container. Insert, delete and move each have a can query taking the same
 * arguments without the event, and every mutator except deleteAll takes a ChangeEvent.
 * getMinEntries and getMaxEntries give the bounds behind clearAll's minimum and a full table.
 */
package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.ListContainer;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.action.IModelAction;

import java.util.List;

/**
 * A node with rows (entries): a table, a dictionary, a merge table. The row contexts are kept in a
 * list container under the table context; each row context is the table context plus the table id
 * as attribute, and has its own data group in which the child nodes (the columns) live.
 * <p>
 * "activeOnly" counts only the rows whose context state is active; "supportEmpty" makes a disabled
 * table that empties on disable report no rows.
 */
public interface EntryModel extends ContentNode, NodeParent {

	/**
	 * Narrows the parent type to NodeParent.
	 */
	@Override
	NodeParent getParent();

	/**
	 * @return the columns of the rows
	 */
	List<ModelNode> getChildren();

	/**
	 * Declares no checked exception, unlike the list queries below.
	 */
	Context getEntryContext(Document document, Context tableContext, int index);

	List<Context> getEntryContexts(Document document, Context tableContext) throws GroupException;

	List<Context> getEntryContexts(Document document, Context tableContext, boolean activeOnly) throws GroupException;

	/**
	 * The two flags are those of the type comment; the shorter overloads leave out one or both.
	 */
	List<Context> getEntryContexts(Document document, Context tableContext, boolean activeOnly, boolean supportEmpty)
			throws GroupException;

	/**
	 * @return the rows past the overflow limit
	 */
	List<Context> getOverflowEntryContexts(Document document, Context tableContext) throws GroupException;

	/**
	 * @return the overflow limit, or the minimum number of rows when none is set
	 */
	Integer getEffectiveOverflowLimit(Document document, Context tableContext);

	/**
	 * Both bounds are asked per document and table context.
	 */
	int getMinEntries(Document document, Context tableContext);

	int getMaxEntries(Document document, Context tableContext);

	int size(Document document, Context tableContext) throws GroupException;

	int size(Document document, Context tableContext, boolean supportEmpty) throws GroupException;

	int size(Document document, Context tableContext, boolean activeOnly, boolean supportEmpty) throws GroupException;

	/**
	 * @return the position of the row among all rows, or -1
	 */
	int indexOf(Document document, Context tableContext, Context rowContext) throws ContainerException, GroupException;

	/**
	 * The container holding the row contexts. ContainerException is thrown when the data element
	 * there is of another kind or cannot be read.
	 */
	ListContainer getListContainer(Document document, Context tableContext) throws ContainerException, GroupException;

	/**
	 * @return the context of the new row, or null when the table is full
	 */
	Context appendRow(Document document, Context tableContext, ChangeEvent event) throws ContextException, GroupException;

	/**
	 * @return the context of the new row, or null when the table is full
	 */
	Context insertRow(Document document, Context tableContext, int index, ChangeEvent event)
			throws ContextException, IndexOutOfBoundsException;

	/**
	 * Asked with the same position insertRow would take.
	 */
	boolean canInsertRow(Document document, Context tableContext, int index) throws GroupException;

	/**
	 * @return true if the row was found and deleted
	 */
	boolean deleteRow(Document document, Context tableContext, Context rowContext, ChangeEvent event)
			throws ContainerException, ContextException, GroupException, ConstraintsException;

	/**
	 * @return the context of the deleted row
	 */
	Context deleteRow(Document document, Context tableContext, int index, ChangeEvent event)
			throws ContextException, GroupException, ConstraintsException, IndexOutOfBoundsException;

	/**
	 * Position-based counterpart of the check below, which takes a row context.
	 */
	boolean canDeleteRow(Document document, Context tableContext, int index) throws GroupException;

	boolean canDeleteRow(Document document, Context tableContext, Context rowContext) throws GroupException;

	/**
	 * @return the model action that deletes a row after asking for confirmation, or null
	 */
	IModelAction getDeleteRowAction();

	/**
	 * Resets the columns of the row to their defaults.
	 */
	void clearRow(Document document, Context tableContext, Context rowContext, ChangeEvent event)
			throws ContextException, GroupException;

	/**
	 * Clears the row at the position; a bad position gives IndexOutOfBoundsException.
	 */
	void clearRow(Document document, Context tableContext, int index, ChangeEvent event)
			throws ContextException, GroupException, IndexOutOfBoundsException;

	/**
	 * Clears the rows up to the minimum number of rows and deletes the others.
	 */
	void clearAll(Document document, Context tableContext, ChangeEvent event) throws ContextException, GroupException;

	/**
	 * Removes every row, ignoring the minimum, without reporting or propagating anything.
	 */
	void deleteAll(Document document, Context tableContext) throws ContextException, GroupException;

	/**
	 * @return true if at least one empty row was deleted
	 */
	boolean deleteEmptyRows(Document document, Context tableContext, ChangeEvent event) throws ContextException;

	/**
	 * srcIndex is the row to move and dstIndex is where it ends up; either one out of range gives
	 * IndexOutOfBoundsException.
	 */
	void moveRow(Document document, Context tableContext, int srcIndex, int dstIndex, ChangeEvent event)
			throws ContextException, GroupException, IndexOutOfBoundsException;

	boolean canMoveRow(Document document, Context tableContext, int srcIndex, int dstIndex) throws GroupException;

	/**
	 * Takes the row context alone, with no table context.
	 */
	boolean rowHasContent(Document document, Context rowContext) throws GroupException;

	boolean isColumnVisible(Document document, Context tableContext, String columnId) throws GroupException;

	/**
	 * @return true if a disabled table reports no rows
	 */
	boolean getEmptyOnDisable();

	/**
	 * Sets the flag getEmptyOnDisable returns, which the supportEmpty overloads consult.
	 */
	void setEmptyOnDisable(boolean value);
}
