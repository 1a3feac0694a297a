/*
 * Holds the clear groups of clear-config.xml and serves them by id. JAXB fills the list, and
 * initialize then builds the index that getGroup reads. getGroup fails on the null map if it is
 * called before initialize. buildDependencies checks every node id of every group against the
 * version's model, logs the ids that are missing and leaves the groups unchanged.
 */
package com.calbetra.model.clearconfig.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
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
 * Root of clear-config.xml: groups of model nodes that are cleared together (ClearAction,
 * StandardClearFieldHandler). initialize() builds the index that getGroup reads.
 */
@XmlRootElement(name = "clearConfig")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "clearConfigType")
public class ClearConfig implements IInitializable, Configuration, AdapterBase {

	/**
	 * With a duplicate id the later group wins.
	 */
	@Override
	public void initialize() {
		// A new map is built on each call, so running initialize again indexes the current list
		// afresh.
		m_groupsIndex = new HashMap<String, ClearGroup>();
		for (ClearGroup group : m_groups) {
			m_groupsIndex.put(group.getId(), group);
		}
	}

	/**
	 * Reports the node ids that the model does not know; they are skipped when the group is
	 * cleared.
	 */
	@Override
	public void buildDependencies(BuildContext buildContext, ParserProvider parserProvider) {
		ModelConfiguration model = buildContext.getModel();
		// Without a model nothing can be checked, so a single error is logged and the loop is
		// skipped.
		if (model == null) {
			getLogger().error("no model in version {}: the clear groups cannot be checked", buildContext);
			return;
		}
		for (ClearGroup group : m_groups) {
			// Every id of every group is checked, so a group that names two missing nodes logs two
			// errors.
			for (ClearNode node : group.getNodes()) {
				if (model.getNode(node.getId()) == null) {
					getLogger().error("clear group '{}' names node '{}', which is not in the model of version {}",
							group.getId(), node.getId(), buildContext);
				}
			}
		}
	}

	/**
	 * Null when no group has the id.
	 */
	public ClearGroup getGroup(String groupId) {
		return m_groupsIndex.get(groupId);
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "groups", m_groups);
	}

	@XmlElements({ @XmlElement(name = "group", type = ClearGroup.class) })
	private List<ClearGroup> m_groups = new ArrayList<ClearGroup>();

	@XmlTransient
	private Map<String, ClearGroup> m_groupsIndex;
}
