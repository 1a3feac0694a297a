/*
 * Binds two optional attributes of the validation element in alerts.xml: one alert id for errors
 * and one for warnings.
 */
package com.calbetra.message.alerts.jaxb;

import com.calbetra.format.ToStringFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The alerts that report a validation result, one per severity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validationAlertsType")
public class ValidationConfig {

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "errorAlertId", m_errorAlertId, "warningAlertId", m_warningAlertId);
	}

	/**
	 * Null when the attribute is absent; the same holds for the warning id.
	 */
	@XmlAttribute(name = "errorAlertId", required = false)
	private String m_errorAlertId;

	@XmlAttribute(name = "warningAlertId", required = false)
	private String m_warningAlertId;
}
