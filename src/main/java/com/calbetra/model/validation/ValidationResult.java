/*
 * Bundles the broken rules and messages of one run into read-only lists. Its outcome is read
 * through hasErrors, or through Validation.getResultType to tell warnings from errors.
 */
package com.calbetra.model.validation;

import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a validation run found: the broken rules, at or above the requested severity, and the
 * messages that report them.
 */
public class ValidationResult {

	private final List<BrokenRule> m_brokenRules;
	private final List<ValidationMessage> m_messages;

	public ValidationResult(List<BrokenRule> brokenRules, List<ValidationMessage> messages) {
		// Both lists are copied and wrapped, so neither the caller nor later readers can change
		// the result. A null for either list throws NullPointerException here.
		m_brokenRules = Collections.unmodifiableList(new ArrayList<BrokenRule>(brokenRules));
		m_messages = Collections.unmodifiableList(new ArrayList<ValidationMessage>(messages));
	}

	/**
	 * True when any rule was found broken. The result holds only the severities that were asked
	 * for, so a run for WARNING counts warnings and errors alike.
	 */
	public boolean hasErrors() {
		// Warnings count too, so a result holding only WARNING rules still gives true here.
		return !m_brokenRules.isEmpty();
	}

	public List<BrokenRule> getBrokenRules() {
		return m_brokenRules;
	}

	public List<ValidationMessage> getMessages() {
		return m_messages;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "brokenRules", m_brokenRules, "messages", m_messages);
	}
}
