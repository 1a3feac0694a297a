/*
 * Carries one reported message together with the broken rules it covers. From those rules it
 * derives the value keys that point at the fields concerned. The rule list is fixed at
 * construction and cannot be changed through this class afterwards.
 */
package com.calbetra.model.validation;

import com.calbetra.data.ContextKey;
import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One message of a validation result. It reports one broken rule, or several broken mandatory
 * rules under their group's or the common mandatory message, and lists the values concerned.
 */
public class ValidationMessage extends ValidationIssue {

	private final List<BrokenRule> m_brokenRules;

	public ValidationMessage(String key, Object[] args, Level severity, String alertId, List<BrokenRule> brokenRules) {
		super(key, args, severity, alertId);
		// The caller's list is copied, so later changes to it do not reach this message. It is
		// also wrapped, so getBrokenRules cannot be used to change it. A null list throws
		// NullPointerException here.
		m_brokenRules = Collections.unmodifiableList(new ArrayList<BrokenRule>(brokenRules));
	}

	/**
	 * The broken rules this message reports, in the order they were found.
	 */
	public List<BrokenRule> getBrokenRules() {
		return m_brokenRules;
	}

	/**
	 * The values concerned, one per broken rule.
	 */
	public List<ContextKey> getValueReferences() {
		// Built fresh on each call, with one entry per rule in rule order. Two rules on the same
		// value give two equal entries; duplicates are not removed.
		List<ContextKey> keys = new ArrayList<ContextKey>(m_brokenRules.size());
		for (BrokenRule rule : m_brokenRules) {
			keys.add(rule.getValueReference());
		}
		return keys;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "key", getKey(), "args", getArgs() == null ? null : Arrays.asList(getArgs()),
				"severity", getSeverity(), "alertId", getAlertId(), "values", getValueReferences());
	}
}
