/*
 * Holds an ordered list of item ids read from XML; initialize trims them into m_itemIds, which
 * getItemIds exposes read-only.
 */
package com.calbetra.itemsequence.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An ordered list of item ids, such as the main dialog sequence (dialogs-main-sequence.xml).
 */
@XmlRootElement(name = "itemSequence")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemSequenceType")
public class ItemSequence implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	/**
	 * The ids as read, untrimmed; only initialize reads them.
	 */
	@XmlElements(@XmlElement(name = "item", type = String.class))
	private List<String> m_itemAttrs = new ArrayList<String>();

	@XmlTransient
	private List<String> m_itemIds = new ArrayList<String>();

	/**
	 * Trims the ids; repeats are kept, as a sequence may visit an item twice.
	 */
	@Override
	public void initialize() {
		// Cleared first so calling initialize again rebuilds the list rather than doubling it.
		m_itemIds.clear();
		for (String item : m_itemAttrs) {
			m_itemIds.add(item.trim());
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// The items are plain ids; nothing is bound to the model.
	}

	public List<String> getItemIds() {
		// A read-only view of the live list, so it shows the result of a later initialize, and
		// callers cannot change the sequence through it.
		return Collections.unmodifiableList(m_itemIds);
	}
}
