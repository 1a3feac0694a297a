/*
 * Loads a mapping file, indexes its messages by id in initialize and compiles their dynamic params
 * in buildDependencies. getMessageMapping reads only the index, so it finds nothing until
 * initialize has run. The list keeps every parsed message, duplicates included, and all of them
 * get compiled.
 */
package com.calbetra.message.mappings.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a message mapping file (dialog-title-mappings.xml): the texts of ids given as a message
 * key with static and dynamic parameters.
 */
@XmlRootElement(name = "messageMappings")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "messageMappingsType")
public class MessageMappings implements IInitializable, Configuration, AdapterBase {

	@XmlElement(name = "message", type = Message.class, required = false)
	private List<Message> m_messages = new ArrayList<Message>();

	/**
	 * Filled only by initialize, never from XML.
	 */
	@XmlTransient
	private Map<String, Message> m_index = new HashMap<String, Message>();

	/**
	 * Indexes the messages by id. Of two messages with one id the later one is kept.
	 */
	@Override
	public void initialize() {
		// Clearing first lets initialize run again on a changed list without stale ids.
		m_index.clear();
		for (Message message : m_messages) {
			// put returns the replaced entry. With two messages of id "income", the second is kept
			// and the error is logged once.
			if (m_index.put(message.getId(), message) != null) {
				getLogger().error("Message id {} is mapped twice; the later mapping is used", message.getId());
			}
		}
	}

	/**
	 * Compiles the dynamic parameters against the version's model.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		ModelConfiguration model = context.getModel();
		if (model == null) {
			getLogger().error("Version {} has no model: the dynamic parameters of the message mappings cannot be compiled",
					context.getVersion());
			// Returning early leaves every dynamic param uncompiled, so each evaluates to null.
			return;
		}
		for (Message message : m_messages) {
			// The provider is asked for a parser once per message.
			message.buildDependencies(model, parserProvider.getParser());
		}
	}

	/**
	 * The message mapped to the id, or null.
	 */
	public Message getMessageMapping(String id) {
		return m_index.get(id);
	}
}
