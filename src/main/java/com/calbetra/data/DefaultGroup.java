/*
 * A set of named data elements tied to one context and one owning document. The factory methods
 * build the container for a value type, a list or a map, name it and store it under that name,
 * replacing any earlier element of the same name. The context can be set only once. accept hands
 * the visitor each element between beginGroup and endGroup.
 */
package com.calbetra.data;

import com.calbetra.data.container.BooleanContainer;
import com.calbetra.data.container.DateContainer;
import com.calbetra.data.container.DoubleContainer;
import com.calbetra.data.container.IntegerContainer;
import com.calbetra.data.container.StringContainer;
import com.calbetra.data.container.TextContainer;
import com.calbetra.adapter.AdapterBase;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultGroup implements Group, Serializable, AdapterBase {

	private static final long serialVersionUID = 1979350385792341010L;

	private Document document;

	private Context context;

	/**
	 * Keyed by element name; the create methods write to it and removeElement removes from it.
	 */
	private final HashMap<String, DataElement> elements;

	public DefaultGroup(Document document) {
		this.elements = new HashMap<>(10);
		this.document = document;
	}

	@Override
	public Map<String, DataElement> getElements() {
		return Collections.unmodifiableMap(elements);
	}

	@Override
	public void setContext(Context newContext) {
		// A second call throws, so a group cannot be moved to another context once
		// DefaultDocument.createGroup has set it.
		if (null == context) {
			context = newContext;
		} else {
			throw new IllegalStateException("The group-context has already been initialized.");
		}
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public FlaggedValueElement createElement(String name, Document.ValueType type) {
		FlaggedValueElement v = null;
		// Each value type maps to one container class; FLOAT values are held in a DoubleContainer.
		switch (type) {
		case BOOLEAN:
			v = new BooleanContainer(this);
			break;
		case STRING:
			v = new StringContainer(this);
			break;
		case TEXT:
			v = new TextContainer(this);
			break;
		case DATE:
			v = new DateContainer(this);
			break;
		case INTEGER:
			v = new IntegerContainer(this);
			break;
		case FLOAT:
			v = new DoubleContainer(this);
			break;
		default:
			// An unknown type is logged and yields null without adding anything, so callers must
			// check the result.
			getLogger().error("Unknown {} type {} id {}", FlaggedValueElement.class.getSimpleName(), type, name);
			return null;
		}
		v.setName(name);
		// The element is stored after naming, so the map key and the element name agree.
		this.elements.put(name, v);
		return v;
	}

	@Override
	public DataElement getElement(String name) {
		return elements.get(name);
	}

	@Override
	public void removeElement(String name) {
		// Removing a name that is not present does nothing.
		if (this.elements.containsKey(name)) {
			this.elements.remove(name);
		}
	}

	@Override
	public ListContainer createListContainer(String name) {
		// The fully qualified name picks the implementation class, since the simple name
		// ListContainer refers to the interface in this package.
		ListContainer listContainer = new com.calbetra.data.container.ListContainer(this);
		listContainer.setName(name);
		elements.put(name, listContainer);
		return listContainer;
	}

	@Override
	public MapContainer createMapContainer(String id) {
		MapContainer mapContainer = new com.calbetra.data.container.MapContainer(this);
		mapContainer.setName(id);
		elements.put(id, mapContainer);
		return mapContainer;
	}

	@Override
	public MapContainer createMapContainer(String id, Document.ValueTypeHandler keyType, Document.ValueTypeHandler valueType) {
		MapContainer mapContainer = new com.calbetra.data.container.MapContainer(this, keyType, valueType);
		mapContainer.setName(id);
		elements.put(id, mapContainer);
		return mapContainer;
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public void accept(DocumentVisitor visitor) throws IOException {
		visitor.beginGroup(this);
		for (DataElement element : elements.values()) {
			element.accept(visitor);
		}
		visitor.endGroup(this);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Includes the document's own toString, which for DefaultDocument shows its id and
		// versions.
		return getClass().getName() + "[base=" + document + ", context=" + context + "]";
	}

}
