package com.calbetra.data;

import java.util.List;

/**
 * An ordered list of contexts. Several methods come in pairs where one form counts every item and
 * the other can be limited to visible items.
 */
public interface ListContainer extends DataElement {

	/** @see List#get(int) */
	Context getItem(int index) throws IndexOutOfBoundsException;

	/**
	 * Returns an item with a certain index.
	 * 
	 * @param index
	 *            any index, starting from zero.
	 * @param visibleOnly
	 *            whether only visible items are taken into account
	 */
	Context getItemFrom(int index, boolean visibleOnly)
			throws IndexOutOfBoundsException;

	/**
	 * Returns the number of visible nodes.
	 */
	int size();

	/**
	 * Returns the number of nodes with a certain visibility.
	 * 
	 * @param visibleOnly
	 *            <code>true</code> if only the visible ones should be counted,
	 *            otherwise <code>false</code>
	 */
	int countItems(boolean visibleOnly);

	void setItem(int index, Context item) throws IndexOutOfBoundsException;

	/**
	 * @see List#add(Object)
	 */
	void add(Context item);

	/**
	 * @see List#remove(int)
	 */
	Context removeAt(int index) throws IndexOutOfBoundsException;
	
	/**
	 * Takes visibleOnly in the same sense as getItemFrom.
	 */
	Context removeItem(int index, boolean visibleOnly) throws IndexOutOfBoundsException;

	/**
	 * @see List#indexOf(Object)
	 */
	int indexOf(Context item);

	/**
	 * Counterpart of indexOf that takes a visibility flag.
	 */
	int indexOfWithFlag(Context item, boolean isVisible);

	/**
	 * Returns a new item context: the given context extended by this list's name and next id.
	 */
	Context newItemContext(Context object);

	/**
	 * Returns the next id to be handed out.
	 */
	int getIdCounter();

	void setIdCounter(int i);

	List<Context> getItems();

	List<Context> getItemsFiltered(boolean isVisible);
}
