/*
 * Loads help.xml as a list of id and topic pairs and, in initialize, turns them into a map that
 * getHelpTarget answers from, implementing HelpTargets for the version. The map is empty until
 * initialize runs, so every lookup before that gives null.
 */
package com.calbetra.help.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.expression.ParserProvider;
import com.calbetra.help.HelpTargets;
import com.calbetra.jaxb.IInitializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of help.xml: the help topic of each dialog or field that has one.
 */
@XmlRootElement(name = "helpTargets")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "helpTargetsType")
public class HelpTargetsNode implements HelpTargets, IInitializable, ConfigTypes.Configuration, AdapterBase {

	@XmlElements(@XmlElement(name = "target", type = TargetNode.class))
	private List<TargetNode> m_targets = new ArrayList<TargetNode>();

	/**
	 * Derived from m_targets; rebuilt from empty by each initialize.
	 */
	@XmlTransient
	private Map<String, String> m_topics = new HashMap<String, String>();

	/**
	 * With a repeated id the last topic wins.
	 */
	@Override
	public void initialize() {
		m_topics.clear();
		for (TargetNode target : m_targets) {
			// put gives back the topic an earlier target had under this id, which this target's
			// topic has then replaced.
			if (m_topics.put(target.m_id, target.m_topic) != null) {
				getLogger().error("help target '{}' is declared more than once", target.m_id);
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// Targets are plain ids; nothing is bound to the model.
	}

	@Override
	public String getHelpTarget(String id) {
		// A plain map lookup: an unknown id, as well as an id whose target has no topic, gives
		// null.
		return m_topics.get(id);
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "helpTargetType")
	public static class TargetNode {

		/**
		 * Key in m_topics, matched exactly with no trimming.
		 */
		@XmlAttribute(name = "id", required = true)
		private String m_id;

		@XmlAttribute(name = "topic", required = true)
		private String m_topic;
	}
}
