package com.calbetra.forms.fieldlocations;

import java.util.Collection;

/**
 * One component of a location: a field, a table with its columns, or a reference to a panel.
 */
public interface LocationNode {

	/**
	 * The model id of a field or table, the panel id of a panel reference.
	 */
	String getId();

	/**
	 * Resolves what the XML gives as text or by id; run once by the map after loading.
	 */
	void initialize(FieldLocationsMapBase map);

	/**
	 * Whether the component gives at least one field for the purpose.
	 */
	boolean isUsedForPurpose(LocationPurpose purpose);

	/**
	 * Adds the model ids shown by the component: the field, the table and its columns, the
	 * components of the panel.
	 */
	void collectModelIds(Collection<String> modelIds);
}
