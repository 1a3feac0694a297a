/*
 * Reads the field locations map from XML and serves typed lookups on top of the base indexes.
 * initialize must run after unmarshalling to build the indexes. buildDependencies links the
 * version's main locations, which the main-location lookups use once they are set. Before that, or
 * without a version, the lookups fall back to document order.
 */
package com.calbetra.forms.fieldlocations.jaxb;

import com.calbetra.core.AbstractVersion;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.forms.fieldlocations.DialogLocation;
import com.calbetra.forms.fieldlocations.FieldLocation;
import com.calbetra.forms.fieldlocations.FieldLocationsMapBase;
import com.calbetra.forms.fieldlocations.LocationKeys.LocationIdKey;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.forms.fieldlocations.MainLocation;
import com.calbetra.forms.mainfieldlocations.jaxb.MainFieldLocationsMap;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of field-locations.xml: the dialogs, panels and form pages with the fields shown in each.
 * initialize builds the indexes; buildDependencies takes the version's main locations
 * (field-locations-main.xml), which the main-location lookups answer from.
 */
@XmlRootElement(name = "fieldLocations")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldLocationsType")
public class FieldLocationsMap extends FieldLocationsMapBase implements IInitializable, ConfigTypes.Configuration {

	/**
	 * Dialogs, panels and pages share one list in document order. That order decides the order of
	 * dialog lookups by model id and which duplicate id wins.
	 */
	@XmlElements({ @XmlElement(name = "dialog", type = DialogNode.class),
			@XmlElement(name = "panel", type = PanelNode.class),
			@XmlElement(name = "page", type = PageNode.class) })
	private List<FieldLocation> m_locations = new ArrayList<FieldLocation>();

	/**
	 * Not part of the XML; it stays null until buildDependencies receives a version.
	 */
	@XmlTransient
	private MainFieldLocationsMap m_mainLocations;

	@Override
	protected List<FieldLocation> getFieldLocations() {
		return m_locations;
	}

	@Override
	public void initialize() {
		// Rebuilds all indexes from m_locations, clearing any earlier ones.
		buildIndexes();
	}

	/**
	 * Only an AbstractVersion context has main locations; without them, getMainLocation gives null
	 * and getMainDialogLocation falls back to the first dialog showing the element.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// Any other context leaves an earlier main map in place.
		if (context instanceof AbstractVersion) {
			m_mainLocations = ((AbstractVersion) context).getMainFieldLocationsMap();
		}
	}

	public DialogNode getDialog(String dialogId) {
		// Looks up by a plain id key; an id naming a panel or page gives null here rather than the
		// wrong type.
		FieldLocation location = getLocation(new LocationIdKey(dialogId));
		return location instanceof DialogNode ? (DialogNode) location : null;
	}

	public PanelNode getPanel(String panelId) {
		// Likewise, a dialog or page id gives null.
		FieldLocation location = getLocation(new LocationIdKey(panelId));
		return location instanceof PanelNode ? (PanelNode) location : null;
	}

	/**
	 * The main location of a form page for a view; null without one.
	 */
	public MainLocation getMainLocation(String formPageId, LocationType locationType) {
		return m_mainLocations == null ? null : m_mainLocations.getMainLocation(formPageId, locationType);
	}

	/**
	 * The dialog where the element is mainly filled in, with the dialogs leading to it: its DIALOG
	 * main location when it has one, otherwise the first dialog (in document order) showing it.
	 * Null when no dialog shows it.
	 */
	public DialogLocation getMainDialogLocation(String elementId) {
		MainLocation main = getMainLocation(elementId, LocationType.DIALOG);
		// A main location without a dialog id falls through to the document-order search.
		if (main != null && main.getDialogId() != null) {
			DialogLocation location = getDialogLocation(main.getDialogId());
			// A main dialog missing from this map still gets a location, but with a path of itself
			// alone.
			return location != null ? location : new DialogLocation(main.getDialogId());
		}
		Collection<DialogLocation> locations = getDialogLocations(elementId);
		// The first entry is the earliest dialog in document order that shows the element,
		// directly or through a panel.
		return locations == null || locations.isEmpty() ? null : locations.iterator().next();
	}
}
