/*
 * Indexes the loaded locations for lookups in three maps: by id, by the dialog that first links to
 * each dialog, and by model id to the dialogs showing it. buildIndexes fills all three from the
 * subclass's list and must run again after that list changes; the lookups only read the maps.
 * Dialog paths are built on demand from the parent links, walking upward until there is no parent
 * or a dialog repeats.
 */
package com.calbetra.forms.fieldlocations;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.forms.fieldlocations.LocationKeys.LocationKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The lookups of a field locations map over the locations a subclass loads. buildIndexes must run
 * once the locations are there, before any lookup.
 */
@XmlTransient
public abstract class FieldLocationsMapBase implements FieldLocationsMap, AdapterBase {

	@XmlTransient
	private final Map<String, FieldLocation> m_locationsById = new HashMap<String, FieldLocation>();

	/**
	 * For each dialog, the first dialog (in document order) that links to it.
	 */
	@XmlTransient
	private final Map<String, String> m_parentDialogs = new HashMap<String, String>();

	/**
	 * The lists hold dialogs in document order, so the first entry is the first dialog that shows
	 * the model id.
	 */
	@XmlTransient
	private final Map<String, List<DialogLocation>> m_dialogLocationsByModelId = new HashMap<String, List<DialogLocation>>();

	/**
	 * The dialogs, panels and pages of the map, in document order.
	 */
	protected abstract List<? extends FieldLocation> getFieldLocations();

	/**
	 * Indexes the locations by id (the last of a repeated id wins, and the repetition is logged),
	 * lets their components resolve, then records which dialogs link to which and, per model id,
	 * the dialogs showing it.
	 */
	protected void buildIndexes() {
		// Clearing first lets a repeated call rebuild from scratch instead of merging with old
		// entries.
		m_locationsById.clear();
		m_parentDialogs.clear();
		m_dialogLocationsByModelId.clear();
		for (FieldLocation location : getFieldLocations()) {
			if (m_locationsById.put(location.getId(), location) != null) {
				getLogger().error("location id '{}' is declared more than once", location.getId());
			}
		}
		// Runs after every id is indexed, so a component can find any location through the map
		// whatever its position in the document.
		for (FieldLocation location : getFieldLocations()) {
			for (LocationNode node : location.getComponentNodes()) {
				node.initialize(this);
			}
		}
		for (FieldLocation location : getFieldLocations()) {
			// Only links out of dialogs become parent links; links on panels and form pages are
			// ignored.
			if (location.getType() == LocationType.DIALOG) {
				for (LocationLink link : location.getLinks()) {
					// The first linking dialog wins, and a dialog linking to itself is skipped. If
					// A and B both link to C, C's parent is A.
					if (!m_parentDialogs.containsKey(link.getId()) && !link.getId().equals(location.getId())) {
						m_parentDialogs.put(link.getId(), location.getId());
					}
				}
			}
		}
		// This pass needs the parent links complete, because getDialogLocation builds each path
		// from them.
		for (FieldLocation location : getFieldLocations()) {
			if (location.getType() == LocationType.DIALOG) {
				// The set drops a model id shown twice in one dialog, so each dialog is listed at
				// most once per model id.
				Set<String> modelIds = new LinkedHashSet<String>();
				location.collectModelIds(modelIds);
				DialogLocation dialogLocation = getDialogLocation(location.getId());
				for (String modelId : modelIds) {
					List<DialogLocation> locations = m_dialogLocationsByModelId.get(modelId);
					if (locations == null) {
						locations = new ArrayList<DialogLocation>();
						m_dialogLocationsByModelId.put(modelId, locations);
					}
					locations.add(dialogLocation);
				}
			}
		}
	}

	@Override
	public FieldLocation getLocation(LocationKey key) {
		// A null key gives null rather than failing.
		return key == null ? null : m_locationsById.get(key.getLocationId());
	}

	@Override
	public Collection<DialogLocation> getDialogLocations(String modelId) {
		List<DialogLocation> locations = m_dialogLocationsByModelId.get(modelId);
		// An unknown model id gives null, not an empty collection; the returned view is read-only.
		return locations == null ? null : Collections.unmodifiableList(locations);
	}

	/**
	 * The path follows the first linking dialog upwards and stops at a dialog no other links to,
	 * or where it would come back to a dialog already on it.
	 */
	@Override
	public DialogLocation getDialogLocation(String dialogId) {
		FieldLocation location = m_locationsById.get(dialogId);
		if (location == null || location.getType() != LocationType.DIALOG) {
			return null;
		}
		List<String> path = new ArrayList<String>();
		path.add(dialogId);
		String parent = m_parentDialogs.get(dialogId);
		// The contains check stops cycles. With A and B linking to each other, the path for A is
		// [B, A].
		while (parent != null && !path.contains(parent)) {
			// Parents are inserted at the front, so the path runs from the first dialog opened to
			// the requested one.
			path.add(0, parent);
			parent = m_parentDialogs.get(parent);
		}
		return new DialogLocation(path);
	}
}
