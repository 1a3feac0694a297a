/*
 * Keeps an ordered list of contexts and listens to each context's state in the owning document, so
 * the set of active items follows activation changes. Two lists are kept. activeItems always
 * exists. allItems is copied from activeItems the first time an inactive item is added or an item
 * turns inactive, and after that both lists are maintained. Reads and removals pick a list by the
 * considerOnlyActive flag. The container also hands out sequential ids, which newItemContext
 * writes into a context under the container's name.
 */
package com.calbetra.data.container;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.ContextListener;
import com.calbetra.data.ContextState;
import com.calbetra.data.Document;
import com.calbetra.data.DocumentVisitor;
import com.calbetra.data.Group;
import com.calbetra.text.DataUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListContainer extends BaseContainer implements com.calbetra.data.ListContainer, ContextListener, AdapterBase {
	private static final long serialVersionUID = -1829540524455791445L;
	
	/**
	 * The overloads without a flag pass this value, so size, getItem, indexOf, removeAt and
	 * getItems all see only active items.
	 */
	public static final boolean DEFAULT_CONSIDER_ONLY_ACTIVE = true;

	private int idCounter = 0;
	private final List<Context> activeItems = new ArrayList<Context>();
	// all items including inactive ones; created lazily once an inactive item appears
	private List<Context> allItems;

	public ListContainer(Group group) {
		super(group);
	}
	
	/**
	 * While allItems is null no inactive item has been seen, so activeItems serves as the full
	 * list too.
	 */
	protected List<Context> getItems(boolean considerOnlyActive) {
		if (considerOnlyActive || allItems == null) {
			return activeItems;
		} 
		return allItems;
	}

	/**
	 * Copies the active items so the full list starts in the same order. Returns whether this call
	 * created the list.
	 */
	protected boolean initAllItems() {
		if (null == allItems) {
			allItems = new LinkedList<>(activeItems);
			return true;
		}
		return false;
	}

	/**
	 * index counts active items. allItems is positioned relative to the active neighbour: just
	 * before activeItems[index], after the inactive items ahead of it, or at the end when no active
	 * item has that index. A negative index inserts at the front. For example, with active [A,C],
	 * all [A,B,C] and index 1, X goes before C, giving [A,B,X,C].
	 */
	@Override
	public void setItem(int index, Context item) {
		ContextState state = getState(item);
		// Once allItems exists it must always be updated. It is created the first time an inactive
		// item arrives.
		if (allItems != null || !state.isActive()) {
			int allIndex = 0;
			initAllItems();

			if (index >= 0) {
				if (activeItems.size() > index) {
					allIndex = allItems.indexOf(activeItems.get(index));
				} else {
					allIndex = allItems.size();
				}
			}
			allItems.add(allIndex, item);
		}
		if (state.isActive()) {
			// An index at or past the end appends. For example, setItem(10, X) with two active
			// items adds X as the third.
			if (index >= activeItems.size()) {
				activeItems.add(item);
			} else {
				activeItems.add(index, item);
			}
		}
		// Registering this container on each added item is what lets later activation changes
		// reach onStateChanged.
		state.addListener(this);
	}

	@Override
	public void add(Context item) {
		ContextState state = getState(item);
		if (allItems != null || !state.isActive()) {
			initAllItems();
			allItems.add(item);
		}
		if (state.isActive()) {
			activeItems.add(item);
		}
		state.addListener(this);
	}

	@Override
	public Context getItem(int index) throws IndexOutOfBoundsException {
		return getItemFrom(index, DEFAULT_CONSIDER_ONLY_ACTIVE);
	}

	@Override
	public Context getItemFrom(int index, boolean considerOnlyActive)
			throws IndexOutOfBoundsException {
		return getItems(considerOnlyActive).get(index);
	}

	@Override
	public int indexOf(Context item) {
		return indexOfWithFlag(item, DEFAULT_CONSIDER_ONLY_ACTIVE);
	}

	@Override
	public int indexOfWithFlag(Context item, boolean considerOnlyActive) {
		return getItems(considerOnlyActive).indexOf(item);
	}

	@Override
	public Context removeAt(int index) throws IndexOutOfBoundsException {
		return removeItem(index, DEFAULT_CONSIDER_ONLY_ACTIVE);
	}

	/**
	 * The item is removed by index from the chosen list and then also removed from the other list,
	 * so the two lists stay consistent.
	 */
	@Override
	public Context removeItem(int index, boolean considerOnlyActive) throws IndexOutOfBoundsException {
		Context item;
		List<Context> previous = null;
		List<Context> this_;
		if( considerOnlyActive ) {
			this_ = activeItems;
			previous = allItems;
		} else {
			this_ = DataUtils.firstNonNull( allItems, activeItems );
			previous = activeItems;
		}

		// The listener is detached only when an item was actually taken out.
		if ((item = DataUtils.removeAt(this_, index)) != null) {
			DataUtils.removeItem(previous, item);
			getState(item).removeListener(this);
		}

		return item;
	}

	@Override
	public int size() {
		return countItems(DEFAULT_CONSIDER_ONLY_ACTIVE);
	}

	@Override
	public int countItems(boolean considerOnlyActive) {
		return getItems(considerOnlyActive).size();
	}

	/**
	 * Post-increment: ids start at 0, and getIdCounter returns the next id to be handed out.
	 */
	private Object nextId() {
		Integer i = (idCounter++);
		return i;
	}

	@Override
	public int getIdCounter() {
		return idCounter;
	}

	@Override
	public void setIdCounter(int n) {
		this.idCounter = n;
	}
	
	/**
	 * Maps this container's name to the next id in a JSON object and returns data.withJson of its
	 * text. For example, a list named "rows" with counter 4 yields {"rows":4} and leaves the
	 * counter at 5. A JSONException is logged and null is returned.
	 */
	@Override
	public Context newItemContext(Context data) {
		JSONObject json = new JSONObject();

		try {
			json.put(getName(), nextId());
			return data.withJson(json.toString());
		} catch (JSONException e) {
			getLogger().warn("Failed to extend:{} with {}", new Object[] { data, json, e });
		}

		return null;
	}

	@Override
	public List<Context> getItems() {
		return getItemsFiltered(DEFAULT_CONSIDER_ONLY_ACTIVE);
	}

	@Override
	public List<Context> getItemsFiltered(boolean considerOnlyActive) {
		return DataUtils.unmodifiableList(getItems(considerOnlyActive));
	}

	@Override
	public void accept(DocumentVisitor visitor) throws IOException {
		visitor.visitList(this);
	}

	@Override
	public Document.ValueTypeHandler getType() {
		// Returns null: a list carries no value type, and isValueElement below is likewise false.
		return null;
	}

	@Override
	public boolean isValueElement() {
		return false;
	}

	@Override
	public void onStateChanged(ContextState state) {
		if (state != null) {
			Context context = state.getContext();
			if (state.isActive()) {
				int index = -1;

				boolean after = false;
				if (allItems != null) {
					Context insertion = null;
					int allIndex = allItems.indexOf(context);
					for (int i=allIndex - 1; i>=0; --i) {
						Context item = allItems.get(i);
						if (getState(item).isActive()) {
							after = true;
							insertion = item;
							break;
						}
					}

					if (insertion == null) {
						for (int i=allIndex+1; i<allItems.size(); ++i) {
							Context item = allItems.get(i);
							if (getState(item).isActive()) {
								insertion = item;
								break;
							}
						}
					}

					if (insertion != null) {
						index = activeItems.indexOf(insertion);
						// If the neighbour is missing from activeItems, indexOf gives -1, index is
						// reset, and the context is appended instead.
						if (!(index < 0 || (index + (after ? 1 : 0)) > activeItems.size())) {
							activeItems.add(index + (after ? 1 : 0), context);
						} else {
							index = -1;
						}
					}
				}

				if (index < 0) {
					activeItems.add(context);
				}
			} else {
				// allItems is created before the context leaves activeItems, so the copy still
				// holds the now-inactive context and keeps its position.
				initAllItems();
				activeItems.remove(context);
			}
		}
	}

	/**
	 * The state is fetched from the document on every call; nothing is cached here.
	 */
	protected ContextState getState(Context context) {
		return getDocument().getContextState(context);
	}	
}
