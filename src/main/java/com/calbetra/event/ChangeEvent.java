/*
 * Accumulates the results of one update as it propagates through dependents: an insertion-ordered
 * set of changed keys and, per key, an insertion-ordered set of typed changes. Every typed change
 * also registers its key, so the changed keys always include every key that has typed changes.
 * Partial events are merged with addAll, and readers get unmodifiable views of the live sets.
 */
package com.calbetra.event;

import com.calbetra.data.ContextKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the changes caused by one update of a document: the keys (node id and context) of every
 * element that changed, in the order they were reported, and for some of them typed
 * {@link Change changes}, such as the rows added to or removed from a table. One event is passed
 * down the whole propagation, so the caller learns everything the update touched.
 */
public class ChangeEvent {

	/**
	 * LinkedHashSet keeps first-report order and drops repeated keys, relying on ContextKey
	 * equality.
	 */
	private final Set<ContextKey> changedKeys = new LinkedHashSet<ContextKey>();

	/**
	 * Typed changes by key. A key that was only reported through {@link #add(ContextKey)} has no
	 * entry here.
	 */
	private final Map<ContextKey, Set<Change>> changes = new HashMap<ContextKey, Set<Change>>();

	/**
	 * Reports that the element with the given key changed. A key is kept once.
	 */
	public void add(ContextKey key) {
		changedKeys.add(key);
	}

	/**
	 * Reports a typed change of the element with the given key; the key itself counts as changed.
	 */
	public void addChange(ContextKey key, Change change) {
		changedKeys.add(key);
		// The per-key set is created on first use, so changes only holds keys with at least one
		// typed change. Equal changes, such as two ContextChange objects with the same type and
		// context, are kept once.
		Set<Change> keyChanges = changes.get(key);
		if (keyChanges == null) {
			keyChanges = new LinkedHashSet<Change>();
			changes.put(key, keyChanges);
		}
		keyChanges.add(change);
	}

	/**
	 * Merges the keys and typed changes of another event into this one. A null event adds nothing.
	 */
	public void addAll(ChangeEvent event) {
		// Merging an event into itself would add nothing, so it returns early.
		if (event == null || event == this) {
			return;
		}
		changedKeys.addAll(event.changedKeys);
		// Goes through addChange instead of copying the sets, so this event never shares a set
		// with the other event and later additions to either stay separate.
		for (Map.Entry<ContextKey, Set<Change>> entry : event.changes.entrySet()) {
			for (Change change : entry.getValue()) {
				addChange(entry.getKey(), change);
			}
		}
	}

	/**
	 * @return the typed changes reported for the key, or null when none were reported: the element
	 *         may still have changed, but the cause is unknown
	 */
	public Set<Change> getChanges(ContextKey key) {
		Set<Change> keyChanges = changes.get(key);
		// The view reflects later additions to this key, but the caller cannot change it.
		return keyChanges == null ? null : Collections.unmodifiableSet(keyChanges);
	}

	/**
	 * @return the keys of all changed elements, in the order they were first reported
	 */
	public Set<ContextKey> getChangedKeys() {
		return Collections.unmodifiableSet(changedKeys);
	}

	@Override
	public String toString() {
		return "ChangeEvent" + changedKeys;
	}
}
