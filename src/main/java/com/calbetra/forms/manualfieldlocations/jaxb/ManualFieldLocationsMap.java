/*
 * Holds the hand-written note locations and location texts. initialize indexes the note locations
 * by id for getNoteLocation. The location texts stay an ordered list that getLocationConfig scans
 * on each call. buildDependencies is empty, and note lookups return null until initialize has run.
 */
package com.calbetra.forms.manualfieldlocations.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.forms.fieldlocations.LocationPurpose;
import com.calbetra.forms.fieldlocations.LocationRef;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.forms.fieldlocations.MainLocation;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of field-locations-manual.xml: what the generated field locations cannot tell, written by
 * hand: where each note is entered (noteLocation, its id being the note id) and the location
 * texts that replace generated titles.
 */
@XmlRootElement(name = "manualFieldLocations")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "manualFieldLocationsType")
public class ManualFieldLocationsMap implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	/**
	 * Note locations reuse MainLocation, which is also a LocationRef, so getNoteLocation can
	 * return the indexed object directly.
	 */
	@XmlElements(@XmlElement(name = "noteLocation", type = MainLocation.class))
	private List<MainLocation> m_noteLocations = new ArrayList<MainLocation>();

	/**
	 * Kept in document order because that order is the match priority.
	 */
	@XmlElements(@XmlElement(name = "locationText", type = LocationTextConfig.class))
	private List<LocationTextConfig> m_locationTexts = new ArrayList<LocationTextConfig>();

	@XmlTransient
	private Map<String, MainLocation> m_noteLocationsIndex = new HashMap<String, MainLocation>();

	/**
	 * With a repeated note id the last location wins.
	 */
	@Override
	public void initialize() {
		// Cleared first so initialize can run again without keeping notes from an earlier list.
		m_noteLocationsIndex.clear();
		for (MainLocation location : m_noteLocations) {
			// A non-null put result flags a repeat: notes n, m, n keep the second n and log once.
			if (m_noteLocationsIndex.put(location.getId(), location) != null) {
				getLogger().error("note '{}' has more than one location", location.getId());
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// Locations and texts name dialogs, pages and message keys only; nothing is bound to the model.
	}

	/**
	 * Null for a note without a manual location.
	 */
	public LocationRef getNoteLocation(String noteId) {
		return m_noteLocationsIndex.get(noteId);
	}

	/**
	 * The first location text, in document order, that matches; more specific entries therefore
	 * go first. Null when none matches.
	 */
	public LocationTextConfig getLocationConfig(LocationType locationType, String formPageId, String fieldId,
			LocationPurpose purpose) {
		// Linear scan with no index: a text for id p1 with no purpose placed ahead of one for p1
		// with a given purpose wins every lookup for that purpose as well.
		for (LocationTextConfig config : m_locationTexts) {
			if (config.matches(locationType, formPageId, fieldId, purpose)) {
				return config;
			}
		}
		return null;
	}
}
