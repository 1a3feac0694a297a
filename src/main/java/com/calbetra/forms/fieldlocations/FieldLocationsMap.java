package com.calbetra.forms.fieldlocations;

import com.calbetra.forms.fieldlocations.LocationKeys.LocationKey;

import java.util.Collection;

/**
 * Where the fields of the model are shown: the locations by key and, for a model id, the dialogs
 * showing it.
 */
public interface FieldLocationsMap {

	/**
	 * Null for an unknown key.
	 */
	FieldLocation getLocation(LocationKey key);

	/**
	 * One location per dialog that shows the field or table, directly or through a panel; null
	 * when no dialog shows it.
	 */
	Collection<DialogLocation> getDialogLocations(String modelId);

	/**
	 * The dialog with the dialogs that lead to it; null for a dialog the map does not know.
	 */
	DialogLocation getDialogLocation(String dialogId);
}
