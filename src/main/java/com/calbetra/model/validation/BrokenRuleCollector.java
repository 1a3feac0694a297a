/*
 * Collects broken rules during a validation pass and builds the result at the end. add records
 * each rule, isBrokenFor answers from what has been added so far, and build applies group
 * sequences and message grouping in one step.
 */
package com.calbetra.model.validation;

import com.calbetra.model.validation.jaxb.AggregatedMessagesPool;
import com.calbetra.model.validation.jaxb.GroupSequenceNode;

import java.util.List;

/**
 * Gathers the rules found broken while the rule tree is walked, then turns them into a
 * ValidationResult.
 */
public interface BrokenRuleCollector {

	void add(BrokenRule brokenRule);

	/**
	 * True when a rule with this id has been collected.
	 */
	boolean isBrokenFor(String ruleId);

	/**
	 * @param groupSequences in each sequence, the groups after the first group with a broken rule
	 *            are left out of the result; may be null
	 * @param groupMessages the messages under which broken mandatory rules are reported together;
	 *            may be null
	 */
	ValidationResult build(List<GroupSequenceNode> groupSequences, AggregatedMessagesPool groupMessages);
}
