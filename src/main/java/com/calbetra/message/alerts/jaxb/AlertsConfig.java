/*
 * Reads alerts.xml into a list of AlertConfig entries plus an optional ValidationConfig.
 * initialize creates the id index that getAlertConfig reads. buildDependencies hands the version's
 * model and one expression parser to every alert, which in turn compiles its messages. Both steps
 * walk the whole list, so an alert with a duplicate id is still compiled even though only the last
 * one is reachable by id.
 */
package com.calbetra.message.alerts.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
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
 * Root of alerts.xml. initialize() builds the index that getAlertConfig reads; buildDependencies
 * compiles the message params, which must happen before an alert is rendered.
 */
@XmlRootElement(name = "alerts")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "alertsType")
public class AlertsConfig implements IInitializable, Configuration, AdapterBase {

	/**
	 * With a duplicate id the later alert wins and the clash is logged.
	 */
	@Override
	public void initialize() {
		// A new map is made on each call, so running initialize again drops ids that are gone from
		// the list.
		m_alertsIndex = new HashMap<String, AlertConfig>();
		for (AlertConfig alert : m_alerts) {
			if (m_alertsIndex.put(alert.getId(), alert) != null) {
				getLogger().error("alert id '{}' is defined more than once; the last one is used", alert.getId());
			}
		}
	}

	@Override
	public void buildDependencies(BuildContext buildContext, ParserProvider parserProvider) {
		ModelConfiguration modelConfiguration = buildContext.getModel();
		// One parser is fetched and shared by all alerts.
		ExpressionParser parser = parserProvider.getParser();
		for (AlertConfig alert : m_alerts) {
			alert.buildDependencies(modelConfiguration, parser);
		}
	}

	/**
	 * Null when no alert has the id.
	 */
	public AlertConfig getAlertConfig(String alertId) {
		// The index exists only after initialize; called earlier, this throws
		// NullPointerException.
		return m_alertsIndex.get(alertId);
	}

	/**
	 * Null when alerts.xml has no validation element.
	 */
	public ValidationConfig getValidationConfig() {
		return m_validationConfig;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "alerts", m_alerts, "validation", m_validationConfig);
	}

	@XmlElements({ @XmlElement(name = "alert", type = AlertConfig.class) })
	private List<AlertConfig> m_alerts = new ArrayList<AlertConfig>();

	@XmlElement(name = "validation", required = false)
	private ValidationConfig m_validationConfig;

	/**
	 * Built by initialize; JAXB never writes it.
	 */
	@XmlTransient
	private Map<String, AlertConfig> m_alertsIndex;
}
