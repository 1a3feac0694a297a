/*
 * Contract for a context-bound set of named data elements: it creates value, list and map
 * elements, looks them up or removes them, and lets a visitor traverse them.
 */
package com.calbetra.data;

import java.io.IOException;
import java.util.Map;

public interface Group {

	ListContainer createListContainer(String name);

	MapContainer createMapContainer(String id);

	MapContainer createMapContainer(String id, Document.ValueTypeHandler keyType, Document.ValueTypeHandler valueType);

	Document getDocument();

	void accept(DocumentVisitor visitor) throws IOException;

	void setContext(Context context);

	Context getContext();

	Map<String, DataElement> getElements();

	DataElement getElement(String name);

	void removeElement(String name);

	FlaggedValueElement createElement(String name, Document.ValueType type);


}
