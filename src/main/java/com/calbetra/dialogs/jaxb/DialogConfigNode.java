/*
 * JAXB binds the dialog elements of dialogs.xml into a list. initialize then builds an id index
 * from that list, and buildDependencies has every dialog compile its enabling condition against
 * the version's model with the provider's parser. getDialogNode reads only the index, so lookups
 * find nothing until initialize has run.
 */
package com.calbetra.dialogs.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;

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
 * Root of dialogs.xml: the dialogs of a version, looked up by id.
 */
@XmlRootElement(name = "dialogs")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dialogsType")
public class DialogConfigNode implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	@XmlElements(@XmlElement(name = "dialog", type = DialogNode.class))
	private List<DialogNode> m_dialogs = new ArrayList<DialogNode>();

	@XmlTransient
	private Map<String, DialogNode> m_dialogsIndex = new HashMap<String, DialogNode>();

	/**
	 * With duplicate ids, the last dialog wins the index entry.
	 */
	@Override
	public void initialize() {
		// Clearing first lets initialize run again without keeping stale ids.
		m_dialogsIndex.clear();
		for (DialogNode dialog : m_dialogs) {
			// put returns the dialog it replaced, which is how a repeated id is detected. The
			// replaced dialog stays in m_dialogs and still has its dependencies built.
			DialogNode previous = m_dialogsIndex.put(dialog.getId(), dialog);
			if (previous != null) {
				getLogger().error("dialog id '{}' is declared more than once", dialog.getId());
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider provider) {
		ModelConfiguration model = context.getModel();
		// One parser is fetched and shared by all the dialogs of this file.
		ExpressionParser parser = provider.getParser();
		for (DialogNode dialog : m_dialogs) {
			dialog.buildDependencies(context, model, parser);
		}
	}

	/**
	 * Null for an unknown id.
	 */
	public DialogNode getDialogNode(String dialogId) {
		return m_dialogsIndex.get(dialogId);
	}

	@Override
	public String toString() {
		// Lists the indexed ids, so it reflects the list as of the last initialize.
		return ToStringFormatter.format(this, "dialogs", m_dialogsIndex.keySet());
	}
}
