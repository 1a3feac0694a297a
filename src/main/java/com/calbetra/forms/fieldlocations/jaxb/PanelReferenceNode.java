/*
 * Binds a panel reference to the PanelNode it names. initialize must run against the field
 * locations map before the purpose and model-id queries, because it resolves the id into m_panel.
 * Until then, and whenever the id does not name a panel, m_panel is null, and the reference
 * reports no purpose and adds no model ids. The table id is only carried along for callers to
 * read.
 */
package com.calbetra.forms.fieldlocations.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.fieldlocations.FieldLocation;
import com.calbetra.forms.fieldlocations.FieldLocationsMapBase;
import com.calbetra.forms.fieldlocations.LocationKeys.LocationIdKey;
import com.calbetra.forms.fieldlocations.LocationNode;
import com.calbetra.forms.fieldlocations.LocationPurpose;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A panel embedded in a location. With a table id the panel is shown once per entry of that
 * table.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "panelReferenceType")
public class PanelReferenceNode implements LocationNode, AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlAttribute(name = "tableId", required = false)
	private String m_tableId;

	/**
	 * Transient, so JAXB neither reads nor writes it; only initialize sets it.
	 */
	@XmlTransient
	private PanelNode m_panel;

	/**
	 * The panel id.
	 */
	@Override
	public String getId() {
		return m_id;
	}

	public String getTableId() {
		return m_tableId;
	}

	/**
	 * A reference to an unknown panel is logged and counts for nothing.
	 */
	@Override
	public void initialize(FieldLocationsMapBase map) {
		FieldLocation location = map.getLocation(new LocationIdKey(m_id));
		if (location instanceof PanelNode) {
			m_panel = (PanelNode) location;
		} else {
			// Reset explicitly so that initializing again against a map without the panel drops a
			// panel resolved earlier.
			m_panel = null;
			getLogger().error("panel '{}' is referenced but not described in the field locations map", m_id);
		}
	}

	@Override
	public boolean isUsedForPurpose(LocationPurpose purpose) {
		// Delegates to the panel, so a reference counts for a purpose exactly when its panel has
		// nodes for that purpose.
		return m_panel != null && m_panel.hasNodesForPurpose(purpose);
	}

	@Override
	public void collectModelIds(Collection<String> modelIds) {
		// With no resolved panel nothing is added, so the caller's collection is left unchanged.
		if (m_panel != null) {
			m_panel.collectModelIds(modelIds);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "tableId", m_tableId);
	}
}
