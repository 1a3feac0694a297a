/*
 * Adds a severity level and an optional alert id to the key and arguments of a validation problem.
 * ValidationMessage builds on it, and everything except the inherited text slot is fixed at
 * construction.
 */
package com.calbetra.model.validation;

import com.calbetra.format.ToStringFormatter;

import java.util.Arrays;

/**
 * A validation problem with a severity level and the alert, if any, that shows it. Its Level is
 * Severity.Level.
 */
public class ValidationIssue extends ValidationProblem implements Severity {

	private final Level m_severity;
	private final String m_alertId;

	public ValidationIssue(String key, Object[] args, Level severity, String alertId) {
		super(key, args);
		m_severity = severity;
		m_alertId = alertId;
	}

	@Override
	public Level getSeverity() {
		return m_severity;
	}

	/**
	 * Null when the problem is shown as a plain message.
	 */
	public String getAlertId() {
		return m_alertId;
	}

	@Override
	public String toString() {
		// The args array is wrapped as a list so that its elements print rather than the array
		// identity. The rendered text of the problem is left out.
		return ToStringFormatter.format(this, "key", getKey(), "args", getArgs() == null ? null : Arrays.asList(getArgs()), "severity", m_severity,
				"alertId", m_alertId);
	}
}
