/*
 * Holds a map whose keys and values are normalised by two value type handlers, falling back to
 * DEFAULT_ENTRY_KEY_TYPE and DEFAULT_ENTRY_VALUE_TYPE when the constructor gets null. Every key is
 * converted before lookup, insertion or removal, so inputs that convert to the same key address
 * the same entry. Readers get unmodifiable views, so changes go through putEntry and removeEntry.
 */
package com.calbetra.data.container;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Document;
import com.calbetra.data.DocumentVisitor;
import com.calbetra.data.Group;
import com.calbetra.text.DataUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapContainer extends BaseContainer implements com.calbetra.data.MapContainer, AdapterBase {
	private static final long serialVersionUID = -423258109695678577L;

	/**
	 * A HashMap, so the iteration order of entries, keys and values is unspecified.
	 */
	private Map<Object, Object> entries;
	private Document.ValueTypeHandler keyType;
	private Document.ValueTypeHandler valueType;

	public MapContainer(Group group) {
		this(group, null, null);
	}

	public MapContainer(Group group, Document.ValueTypeHandler keyType, Document.ValueTypeHandler valueType) {		
		super(group);
		entries = new HashMap<>();
		
		this.keyType = DataUtils.firstNonNull(keyType, DEFAULT_ENTRY_KEY_TYPE);
		this.valueType = DataUtils.firstNonNull(valueType, DEFAULT_ENTRY_VALUE_TYPE);
	}

	@Override
	public Map<Object, Object> getEntries() {
		// These are read-only views, not copies, so they reflect later puts and removals.
		return Collections.unmodifiableMap(entries);
	}

	@Override
	public Set<Object> getKeys() {
		return Collections.unmodifiableSet(entries.keySet());
	}

	@Override
	public Collection<Object> getValues() {
		return Collections.unmodifiableCollection(entries.values());
	}

	@Override
	public void accept(DocumentVisitor visitor) throws IOException {
		// A map whose name was never set is skipped by visitors entirely.
		if (getName() != null) {
			visitor.visitMap(this);
		}
	}

	@Override
	public Document.ValueTypeHandler getType() {
		return null;
	}

	@Override
	public boolean isValueElement() {
		return false;
	}

	/**
	 * A key that fails conversion is logged at debug level and treated as absent, returning null
	 * just like a missing key.
	 */
	@Override
	public Object getEntry(Object key) {
		try {
			return entries.get(keyType.convert(key));
		} catch (ContainerConstraintsException e) {
			getLogger().debug("#get: error for key:{}", key, e);
		}
		return null;
	}
	
	@Override
	public Object putEntry(Object key, Object value) throws ContainerConstraintsException {
		if (key == null) {
			throw new ContainerConstraintsException("The key is null");
		}
		key = keyType.convert(key);
		Object previous;
		if (value != null) {
			previous = entries.put(key, valueType.convert(value));
		} else {
			previous = entries.remove(key);
		}
		return previous;
	}
	
	@Override
	public Object removeEntry(Object key) {
		try {
			key = keyType.convert(key);
			Object old = null;
			// A key that converts to null removes nothing, and null is returned.
			if (key != null) {
				old = entries.remove(key);
			}
			return old;
		} catch (ContainerConstraintsException e) {
			getLogger().debug("#remove: error for key:{}", key, e);
		}
		return null;
	}

	@Override
	public Document.ValueTypeHandler getKeyType() {
		return keyType;
	}

	@Override
	public Document.ValueTypeHandler getValueType() {
		return valueType;
	}
}
