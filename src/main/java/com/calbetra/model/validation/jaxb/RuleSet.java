/*
 * Gates a group of child rules behind one condition. collectBrokenRules checks the rule filter and
 * this set's own condition, then passes the same context and filters down to each child. Severity
 * and value filters are not applied here; each child applies them itself.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Document;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.validation.BrokenRuleCollector;
import com.calbetra.model.validation.Severity;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Groups rules under one condition, in the context it is reached in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ruleSetType")
public class RuleSet extends AbstractParentRule {

	/**
	 * The children are visited only when this set is among the requested rules (if any are
	 * requested) and its condition holds.
	 */
	@Override
	public void collectBrokenRules(BrokenRuleCollector collector, Document document, Context context,
			Collection<ContextKey> modelNodeIds, Collection<AbstractRule> ruleIds, Severity.Level severity) {
		// Matched by object, so when specific rules are requested, this set itself must be among
		// them as well as its children.
		if (null != ruleIds && !ruleIds.contains(this)) {
			return;
		}
		if (!appliesLocal(document, context)) {
			return;
		}
		// Children are visited in configuration order, all in the context this set was reached in.
		for (AbstractRule child : getChildren()) {
			child.collectBrokenRules(collector, document, context, modelNodeIds, ruleIds, severity);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "group", getGroup(), "children", getChildren().size());
	}
}
