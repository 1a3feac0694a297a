package com.calbetra.data;

import com.calbetra.data.container.ContainerConstraintsException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface MapContainer extends DataElement {

	/**
	 * The defaults are handlers, not bare labels, so they can both name a type and convert values
	 * to it.
	 */
	public static final Document.ValueTypeHandler DEFAULT_ENTRY_KEY_TYPE = Document.ValueType.STRING;
	public static final Document.ValueTypeHandler DEFAULT_ENTRY_VALUE_TYPE = Document.ValueType.STRING;

	/**
	 * These handlers are what keys and values are converted to, and what putEntry checks
	 * against.
	 */
	public abstract Document.ValueTypeHandler getKeyType();
	public abstract Document.ValueTypeHandler getValueType();

	/**
	 * Returns the value of an entry.
	 *
	 * @param obj
	 *            the key, converted to the {@link #getKeyType() key type}
	 * @return the entry value, or <code>null</code>
	 */
	public abstract Object getEntry(Object obj);

	/**
	 * Adds or replaces an existing entry.
	 *
	 * @param key
	 *            the key of the new entry
	 * @param value
	 *            the value of the new entry
	 * @return replaced entry value, or <code>null</code>
	 * @throws ContainerConstraintsException
	 *             if the key type doesn't match the {@link #getKeyType() key
	 *             type}, or if the value type doesn't match the
	 *             {@link #getValueType() value type}.
	 */
	public abstract Object putEntry(Object key, Object value) throws ContainerConstraintsException;

	/**
	 * Removes an entry.
	 *
	 * @param obj
	 *            the key, converted to the {@link #getKeyType() key type}
	 * @return removed entry value, or <code>null</code>
	 */
	public abstract Object removeEntry(Object obj);

	/**
	 * Keys and values are typed Object because their types come from the handlers at run time
	 * rather than from generics.
	 */
	public abstract Map<Object, Object> getEntries();

	public abstract Set<Object> getKeys();

	public abstract Collection<Object> getValues();

}
