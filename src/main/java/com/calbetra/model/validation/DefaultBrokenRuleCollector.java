/*
 * Stores broken rules in a list, in the order add is called, and builds the ValidationResult from
 * it. build first drops the rules of groups that a group sequence puts after a broken group. It
 * then sorts the remaining rules into messages: mandatory rules can share an aggregated message,
 * and every other rule gets its own. build does not clear the list, so a second call returns a
 * result that covers everything added so far.
 */
package com.calbetra.model.validation;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.validation.jaxb.AggregatedMessagesPool;
import com.calbetra.model.validation.jaxb.GroupNode;
import com.calbetra.model.validation.jaxb.GroupSequenceNode;
import com.calbetra.model.validation.jaxb.MessageTypeGroup;
import com.calbetra.model.validation.jaxb.MessageTypeMandatory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the broken rules in the order they are added.
 */
public class DefaultBrokenRuleCollector implements BrokenRuleCollector {

	private final List<BrokenRule> m_brokenRules = new ArrayList<BrokenRule>();

	@Override
	public void add(BrokenRule brokenRule) {
		m_brokenRules.add(brokenRule);
	}

	@Override
	public boolean isBrokenFor(String ruleId) {
		for (BrokenRule brokenRule : m_brokenRules) {
			// A linear scan; a null id matches rules whose id is null.
			if (ruleId == null ? brokenRule.getRuleId() == null : ruleId.equals(brokenRule.getRuleId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ValidationResult build(List<GroupSequenceNode> groupSequences, AggregatedMessagesPool groupMessages) {
		List<BrokenRule> reported = applyGroupSequences(groupSequences);
		return new ValidationResult(reported, buildMessages(reported, groupMessages));
	}

	/**
	 * A sequence [a, b, c] with broken rules in b and c keeps those of b and drops those of c:
	 * the groups after the first broken one are checked only once it is mended. Rules outside
	 * every sequence are kept.
	 */
	protected List<BrokenRule> applyGroupSequences(List<GroupSequenceNode> groupSequences) {
		// Shared by all sequences, so a group dropped by one sequence is dropped even where
		// another sequence lists it first.
		Set<String> skippedGroups = new HashSet<String>();
		if (groupSequences != null) {
			for (GroupSequenceNode sequence : groupSequences) {
				boolean brokenBefore = false;
				for (GroupNode group : sequence.getGroups()) {
					if (brokenBefore) {
						// Every group after the first broken one is skipped, whether or not it has
						// broken rules of its own.
						skippedGroups.add(group.getId());
					} else if (hasBrokenRuleInGroup(group.getId())) {
						// The test looks at all collected rules, so a group whose rules another
						// sequence dropped still counts as broken here.
						brokenBefore = true;
					}
				}
			}
		}
		List<BrokenRule> reported = new ArrayList<BrokenRule>();
		for (BrokenRule brokenRule : m_brokenRules) {
			// Rules without a group are always reported.
			if (brokenRule.getGroup() == null || !skippedGroups.contains(brokenRule.getGroup())) {
				reported.add(brokenRule);
			}
		}
		return reported;
	}

	protected boolean hasBrokenRuleInGroup(String groupId) {
		for (BrokenRule brokenRule : m_brokenRules) {
			// A null groupId never matches, not even rules without a group.
			if (groupId != null && groupId.equals(brokenRule.getGroup())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A broken mandatory rule of STANDARD logic goes under its group's message when the pool has
	 * one, else under the common mandatory message when there is one. Every other broken rule gets
	 * a message of its own. Messages keep the order in which their first rule was found, and an
	 * aggregated message takes the highest severity of its rules.
	 */
	protected List<ValidationMessage> buildMessages(List<BrokenRule> brokenRules, AggregatedMessagesPool groupMessages) {
		Map<String, MessageTypeGroup> groupIndex = new HashMap<String, MessageTypeGroup>();
		MessageTypeMandatory mandatoryMessage = null;
		if (groupMessages != null) {
			mandatoryMessage = groupMessages.getMandatoryMessage();
			if (groupMessages.getMessageTypeGroup() != null) {
				for (MessageTypeGroup group : groupMessages.getMessageTypeGroup()) {
					// Groups without an id cannot be looked up and are ignored; for a repeated id,
					// the last one wins.
					if (group.getId() != null) {
						groupIndex.put(group.getId(), group);
					}
				}
			}
		}
		// key: the aggregating message node, or the broken rule itself when it stands alone
		Map<Object, List<BrokenRule>> messageRules = new LinkedHashMap<Object, List<BrokenRule>>();
		for (BrokenRule brokenRule : brokenRules) {
			Object key = brokenRule;
			// Example with no COMPOSITE rules: r1 is mandatory in group g, whose pool message is
			// M; r2 is not mandatory; r3 is mandatory in g. They give two messages, first M
			// holding r1 and r3, then r2 alone, following the order in which r1 and r2 were first
			// seen.
			if (brokenRule.isMandatory() && RuleLogic.Type.COMPOSITE != brokenRule.getRuleLogic()) {
				// With no group message the common mandatory message is used; with neither, the
				// rule stays its own key.
				MessageTypeGroup groupMessage = brokenRule.getGroup() == null ? null : groupIndex.get(brokenRule.getGroup());
				if (groupMessage != null) {
					key = groupMessage;
				} else if (mandatoryMessage != null) {
					key = mandatoryMessage;
				}
			}
			// The LinkedHashMap keeps each key in the order it first appeared.
			List<BrokenRule> rules = messageRules.get(key);
			if (rules == null) {
				rules = new ArrayList<BrokenRule>();
				messageRules.put(key, rules);
			}
			rules.add(brokenRule);
		}
		List<ValidationMessage> messages = new ArrayList<ValidationMessage>();
		for (Map.Entry<Object, List<BrokenRule>> entry : messageRules.entrySet()) {
			// An aggregated message carries the node's code and alert, no params, and the highest
			// severity of its rules; a lone rule keeps its own code, args, severity and alert.
			if (entry.getKey() instanceof MessageTypeMandatory) {
				MessageTypeMandatory message = (MessageTypeMandatory) entry.getKey();
				messages.add(new ValidationMessage(message.getMessageCode(), null, highestSeverity(entry.getValue()),
						message.getAlertId(), entry.getValue()));
			} else {
				BrokenRule brokenRule = (BrokenRule) entry.getKey();
				messages.add(new ValidationMessage(brokenRule.getKey(), brokenRule.getArgs(), brokenRule.getSeverity(),
						brokenRule.getAlertId(), entry.getValue()));
			}
		}
		return messages;
	}

	private static Severity.Level highestSeverity(List<BrokenRule> brokenRules) {
		Severity.Level highest = null;
		for (BrokenRule brokenRule : brokenRules) {
			Severity.Level level = brokenRule.getSeverity();
			// Ranks are compared and null levels skipped: ranks 1 and 3 give the level of rank 3,
			// and all nulls give null.
			if (level != null && (highest == null || level.rank() > highest.rank())) {
				highest = level;
			}
		}
		return highest;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "brokenRules", m_brokenRules);
	}
}
