/*
 * Base of the locations read from the field locations XML. It holds the components shown and the
 * dialog links, both in document order, and answers lookups over them that all subclasses share.
 * Subclasses supply the id and the type. FieldLocationsMapBase initializes every component before
 * it collects model ids through this class.
 */
package com.calbetra.forms.fieldlocations;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.fieldlocations.jaxb.PanelReferenceNode;
import com.calbetra.forms.fieldlocations.jaxb.SimpleDialogNode;
import com.calbetra.forms.fieldlocations.jaxb.SimpleModelNode;
import com.calbetra.forms.fieldlocations.jaxb.TableNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A place of the field locations map (a dialog, a panel or a form page) with the fields, tables
 * and panels shown in it and the dialogs opened from it.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class FieldLocation implements LocationRef, AdapterBase {

	/**
	 * The three element names feed one list in document order, so fields, tables and panel
	 * references keep their relative order.
	 */
	@XmlElements({ @XmlElement(name = "field", type = SimpleModelNode.class),
			@XmlElement(name = "table", type = TableNode.class),
			@XmlElement(name = "panelRef", type = PanelReferenceNode.class) })
	private List<LocationNode> m_componentNodes = new ArrayList<LocationNode>();

	/**
	 * Only dialogLink elements are read into the links.
	 */
	@XmlElements(@XmlElement(name = "dialogLink", type = SimpleDialogNode.class))
	private List<LocationLink> m_links = new ArrayList<LocationLink>();

	/**
	 * The location id, under which the map finds it (see LocationKeys).
	 */
	public abstract String getId();

	@Override
	public String getDialogId() {
		// Null for every location unless a subclass overrides it, as the dialog subclass does.
		return null;
	}

	public List<LocationNode> getComponentNodes() {
		return m_componentNodes;
	}

	public List<LocationLink> getLinks() {
		return m_links;
	}

	/**
	 * The table component with the given id; null when the location shows no such table.
	 */
	public TableNode getTable(String tableId) {
		// The first matching table in document order wins; only components that are TableNode
		// instances are checked.
		for (LocationNode node : m_componentNodes) {
			if (node instanceof TableNode && node.getId().equals(tableId)) {
				return (TableNode) node;
			}
		}
		return null;
	}

	/**
	 * Whether at least one field of the location, panels included, counts for the purpose.
	 */
	public boolean hasNodesForPurpose(LocationPurpose purpose) {
		// Stops at the first component that counts, so a location without components gives false.
		for (LocationNode node : m_componentNodes) {
			if (node.isUsedForPurpose(purpose)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the model ids of the fields and tables shown, panels included.
	 */
	public void collectModelIds(Collection<String> modelIds) {
		for (LocationNode node : m_componentNodes) {
			node.collectModelIds(modelIds);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", getId(), "type", getType());
	}
}
