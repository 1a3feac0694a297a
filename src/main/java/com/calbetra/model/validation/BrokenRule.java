/*
 * Record of one broken rule: the constructors store the rule id, group, value reference, logic and
 * mandatory flag in final fields, and pass the message code, parameters, severity and alert to
 * ValidationIssue. DefaultBrokenRuleCollector reads the group to apply group sequences. It reads
 * the mandatory flag and the logic to choose the message a rule goes under.
 */
package com.calbetra.model.validation;

import com.calbetra.data.ContextKey;
import com.calbetra.format.ToStringFormatter;

import java.util.Arrays;

/**
 * One rule found broken for one value: the rule's id and group, its message and alert, and the
 * value it concerns.
 */
public class BrokenRule extends ValidationIssue implements RuleLogic {

	private final String m_ruleId;
	private final String m_group;
	private final ContextKey m_valueReference;
	private final RuleLogic.Type m_ruleLogic;
	private final boolean m_mandatory;

	/**
	 * A broken rule that is not a mandatory rule.
	 */
	public BrokenRule(String ruleId, String group, String alertId, String messageCode, Object[] messageParams,
			ContextKey valueReference, Severity.Level severity, RuleLogic.Type ruleLogic) {
		// Delegates with mandatory set to false, so DefaultBrokenRuleCollector always gives such a
		// rule a message of its own.
		this(ruleId, group, alertId, messageCode, messageParams, valueReference, severity, ruleLogic, false);
	}

	/**
	 * @param mandatory true for a mandatory rule: an unset mandatory value of STANDARD logic may
	 *            be reported together with others under one message
	 */
	public BrokenRule(String ruleId, String group, String alertId, String messageCode, Object[] messageParams,
			ContextKey valueReference, Severity.Level severity, RuleLogic.Type ruleLogic, boolean mandatory) {
		super(messageCode, messageParams, severity, alertId);
		m_ruleId = ruleId;
		m_group = group;
		m_valueReference = valueReference;
		m_ruleLogic = ruleLogic;
		m_mandatory = mandatory;
	}

	public String getRuleId() {
		return m_ruleId;
	}

	/**
	 * Null when the rule belongs to no group.
	 */
	public String getGroup() {
		return m_group;
	}

	/**
	 * The value (context and node id) the rule was found broken for.
	 */
	public ContextKey getValueReference() {
		return m_valueReference;
	}

	@Override
	public RuleLogic.Type getRuleLogic() {
		return m_ruleLogic;
	}

	public boolean isMandatory() {
		return m_mandatory;
	}

	@Override
	public String toString() {
		// The parameters go through Arrays.asList so that their values print instead of the
		// array's identity; a null array stays null.
		return ToStringFormatter.format(this, "ruleId", m_ruleId, "group", m_group, "value", m_valueReference,
				"severity", getSeverity(), "logic", m_ruleLogic, "mandatory", m_mandatory, "messageCode",
				getKey(), "params", getArgs() == null ? null : Arrays.asList(getArgs()), "alertId", getAlertId());
	}
}
