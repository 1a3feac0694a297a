/*
 * Holds one dialog entry of the dialogs view XML, read by JAXB straight into its fields: a dialog
 * id, an optional wizard id and a list of name/value property nodes. DialogsViewConfig indexes
 * these entries by both ids, and callers then read single values through getProperty.
 */
package com.calbetra.dialogsview.jaxb;

import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * View settings of a dialog, as name/value properties for the view that shows it: for every use
 * of the dialog, or, with a wizard id, for its use in that wizard only.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dialogViewType")
public class DialogWizardViewConfig {

	/**
	 * Outer key under which DialogsViewConfig indexes this entry.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_dialogId;

	/**
	 * Inner key of that index; when the attribute is absent it stays null, and null is the key of
	 * the fallback entry.
	 */
	@XmlAttribute(name = "wizardId", required = false)
	private String m_wizardId;

	/**
	 * Filled by JAXB in document order, which the last-wins rule of getProperty relies on.
	 */
	@XmlElements(@XmlElement(name = "property", type = PropertyNode.class))
	private List<PropertyNode> m_properties = new ArrayList<PropertyNode>();

	public String getDialogId() {
		return m_dialogId;
	}

	/**
	 * Null for the settings of every use of the dialog.
	 */
	public String getWizardId() {
		return m_wizardId;
	}

	/**
	 * The value of the last property of that name; null when there is none.
	 */
	public String getProperty(String name) {
		String value = null;
		// Scans the whole list instead of stopping at the first match. For example, width=100
		// followed by width=200 gives 200.
		for (PropertyNode property : m_properties) {
			if (property.m_name.equals(name)) {
				value = property.m_value;
			}
		}
		return value;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_dialogId, "wizardId", m_wizardId);
	}

	/**
	 * It has no getters; only the enclosing class reads its private fields.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "dialogViewPropertyType")
	public static class PropertyNode {

		@XmlAttribute(name = "name", required = true)
		private String m_name;

		@XmlAttribute(name = "value", required = true)
		private String m_value;
	}
}
