/*
 * Indexes the unmarshalled main locations by location type and then by id, so getMainLocation
 * answers with two map lookups. initialize builds the index and must run before any lookup; until
 * then every lookup returns null. buildDependencies does nothing because the entries are not bound
 * to the model. Entries without a type never reach the index and cannot be found.
 */
package com.calbetra.forms.mainfieldlocations.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.forms.fieldlocations.MainLocation;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.EnumMap;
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
 * Root of field-locations-main.xml: the main location of form pages and model elements, one per
 * location type. The field locations map answers its main-location lookups from it.
 */
@XmlRootElement(name = "mainFieldLocations")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mainFieldLocationsType")
public class MainFieldLocationsMap implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	@XmlElements(@XmlElement(name = "location", type = MainLocation.class))
	private List<MainLocation> m_locations = new ArrayList<MainLocation>();

	/**
	 * Outer EnumMap keyed by type; the inner id map for a type is created the first time that type
	 * appears, so types with no entries have no inner map.
	 */
	@XmlTransient
	private Map<LocationType, Map<String, MainLocation>> m_index = new EnumMap<LocationType, Map<String, MainLocation>>(
			LocationType.class);

	/**
	 * A location without a type is logged and left out; with a repeated id and type the last one
	 * wins.
	 */
	@Override
	public void initialize() {
		// Clearing first lets initialize run again without keeping entries from an earlier list.
		m_index.clear();
		for (MainLocation location : m_locations) {
			if (location.getType() == null) {
				getLogger().error("main location '{}' has no valid type", location.getId());
				continue;
			}
			Map<String, MainLocation> byId = m_index.get(location.getType());
			if (byId == null) {
				byId = new HashMap<String, MainLocation>();
				m_index.put(location.getType(), byId);
			}
			// Ids are unique only within a type: id x as DIALOG and as PANEL gives two entries,
			// while x twice as DIALOG keeps the second and logs once.
			if (byId.put(location.getId(), location) != null) {
				getLogger().error("main location '{}' of type {} is declared more than once", location.getId(),
						location.getType());
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// The locations name dialogs and pages by id only; nothing is bound to the model.
	}

	/**
	 * Null when the item has no main location of that type.
	 */
	public MainLocation getMainLocation(String id, LocationType type) {
		Map<String, MainLocation> byId = m_index.get(type);
		// A type that was never indexed has no inner map, hence the null check before the id
		// lookup.
		return byId == null ? null : byId.get(id);
	}
}
