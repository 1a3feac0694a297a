/*
 * Looks up configured rules by id or by the model node they concern, and runs a document through
 * them into a ValidationResult. Two optional filters narrow a run: which values are checked, and
 * the lowest severity rank that is checked.
 */
package com.calbetra.model.validation;

import com.calbetra.data.ContextKey;
import com.calbetra.data.Document;
import com.calbetra.model.validation.jaxb.AbstractRule;
import com.calbetra.model.validation.jaxb.MandatoryRule;

import java.util.Collection;

/**
 * The validation rules of a version (rules.xml): finds rules and validates documents against
 * them.
 */
public interface Validator {

	/**
	 * The mandatory rule of a model node, whose id is the node id; null when the node has none.
	 */
	MandatoryRule getMandatoryRule(String ruleId);

	AbstractRule getRule(String ruleId);

	/**
	 * The rules whose value is the given model node; null when there are none.
	 */
	Collection<AbstractRule> getRulesConcerningModelNode(String nodeId);

	/**
	 * @param modelNodeIds only the values listed here are checked; null checks every value
	 * @param severity only rules of this rank or higher are checked; null checks every rule
	 */
	ValidationResult validate(Document document, Collection<ContextKey> modelNodeIds, Severity.Level severity);
}
