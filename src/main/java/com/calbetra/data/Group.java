package com.calbetra.data;

import java.io.IOException;
import java.util.Map;

public interface Group {

	ListContainer createListContainer(String name);

	MapContainer createMapContainer(String id);

	MapContainer createMapContainer(String id, Document2.ValueTypeHandler keyType, Document2.ValueTypeHandler valueType);

	Document2 getDocument();

	void accept(DocumentVisitor visitor) throws IOException;

	/**
	 * DefaultGroup accepts this only once; a second call throws IllegalStateException.
	 */
	void setContext(Context context);

	Context getContext();

	Map<String, DataElement> getElements();

	DataElement getElement(String name);

	void removeElement(String name);

	FlaggedValueElement createElement(String name, Document2.ValueType type);


}
