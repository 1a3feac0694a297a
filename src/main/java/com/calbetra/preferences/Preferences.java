/*
 * Stores a profile's preferences in a concurrent map and tells every registered listener of each
 * real change that put makes.
 */
package com.calbetra.preferences;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The preferences of a profile: named values, read by the expression function preference(key).
 * Listeners hear of every change.
 */
public class Preferences {

	/**
	 * A ConcurrentHashMap holds no nulls, so get falls back to the default only for an absent key.
	 */
	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	/**
	 * A set, so a listener equal to one already registered is not added again.
	 */
	private final Set<PreferenceChangeListener> listeners = new CopyOnWriteArraySet<PreferenceChangeListener>();

	/**
	 * @return the value of the preference, or defaultValue if it is not set
	 */
	public Object get(String key, Object defaultValue) {
		Object value = values.get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Sets the preference; a null value removes it. The listeners are told only when the value
	 * really changes.
	 */
	public void put(String key, Object value) {
		// Both calls return the value they replaced; for example, putting null on an absent key
		// compares null with null and tells no one.
		Object oldValue = value == null ? values.remove(key) : values.put(key, value);
		if (!Objects.equals(oldValue, value)) {
			for (PreferenceChangeListener listener : listeners) {
				// Runs on the calling thread, after the new value is already stored.
				listener.onChanged(key, value);
			}
		}
	}

	public void addListener(PreferenceChangeListener listener) {
		listeners.add(listener);
	}
}
