/*
 * Binds the dialog entries of dialogs-menu.xml as raw strings. initialize turns them into a
 * trimmed list without repeats, which getDialogIds hands out read-only. Until initialize runs,
 * that list is empty.
 */
package com.calbetra.dialogsmenu.jaxb;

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
 * Root of dialogs-menu.xml: the dialogs the menu offers, in menu order.
 */
@XmlRootElement(name = "dialogsMenu")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dialogsMenuType")
public class DialogsMenuNode implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	/**
	 * The raw entries as bound from the XML, before any trimming or duplicate check.
	 */
	@XmlElements(@XmlElement(name = "dialog", type = String.class))
	private List<String> m_dialogIdAttrs = new ArrayList<String>();

	/**
	 * Filled only by initialize; getDialogIds serves this list, not the raw one.
	 */
	@XmlTransient
	private List<String> m_dialogIds = new ArrayList<String>();

	/**
	 * Trims the ids; a repeated dialog is logged and kept once.
	 */
	@Override
	public void initialize() {
		// Clearing first lets initialize run again without doubling entries.
		m_dialogIds.clear();
		for (String dialogId : m_dialogIdAttrs) {
			// Trimming first means " d1 " and "d1" count as the same dialog.
			String id = dialogId.trim();
			// The first appearance wins, so the menu keeps the position of a dialog's first entry.
			if (m_dialogIds.contains(id)) {
				getLogger().error("dialog '{}' is in the dialogs menu more than once", id);
			} else {
				m_dialogIds.add(id);
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// The menu names dialogs by id only; nothing is bound to the model.
	}

	public List<String> getDialogIds() {
		// A read-only view of the live list, so a later initialize changes what an earlier caller
		// sees.
		return Collections.unmodifiableList(m_dialogIds);
	}
}
