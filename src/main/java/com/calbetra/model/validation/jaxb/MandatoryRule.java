/*
 * Turns a required model value into a rule, bound to the value node that has the same id as the
 * rule. buildDependencies binds the node and compiles the condition. collectBrokenRules applies
 * the severity, node and rule filters first, then the group and condition checks, and only then
 * reads the value. buildDependencies must run first: until then m_node is null, and every collect
 * call logs an error and reports nothing.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.message.jaxb.Message;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelNode;
import com.calbetra.model.validation.BrokenRule;
import com.calbetra.model.validation.BrokenRuleCollector;
import com.calbetra.model.validation.Severity;
import com.calbetra.text.DataUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Requires a value for the model value node whose id is the rule id. Where its condition (and
 * those of its parent rules) hold, the rule is broken while the value is unset; with COMPOSITE
 * logic it is broken wherever its condition holds, whatever the value. The value node follows the
 * rule's state through the dependency on it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mandatoryType")
public class MandatoryRule extends AbstractSimpleRule {

	@Override
	protected String getLocalConditionAttribute() {
		return m_conditionAttr;
	}

	/**
	 * Null when no condition is given: the rule then applies wherever its parents do.
	 */
	@Override
	protected IExpression getLocalCondition() {
		return m_condition;
	}

	@Override
	public void buildDependencies(DocumentRules documentRules, BuildContext buildContext,
			ModelConfiguration modelConfiguration, ExpressionParser parser) {
		super.buildDependencies(documentRules, buildContext, modelConfiguration, parser);
		ModelNode target = modelConfiguration.getNode(getId());
		// Only a ModelInstance can hold a value. Any other node, or no node at all, leaves m_node
		// null, so collectBrokenRules later logs and skips this rule every time.
		if (target instanceof ModelInstance) {
			m_node = (ModelInstance) target;
		} else {
			getLogger().error("Error processing mandatory rule '{}': the id does not identify a value node of the model",
					getId());
		}
		// The rule forwards changes of its condition to the value node registered on it.
		m_condition = ExpressionCompiler.compileExpressionChecked(modelConfiguration, parser, getLocalConditionAttribute(),
				true);
		// When no condition is configured there is no expression to listen to, so no dependent is
		// registered.
		if (null != m_condition) {
			m_condition.addDependent(this);
		}
	}

	@Override
	public void collectBrokenRules(BrokenRuleCollector brc, Document document, Context context,
			Collection<ContextKey> modelNodeIds, Collection<AbstractRule> ruleIds, Severity.Level severity) {
		// Same filters as FieldRule: a null severity or filter collection disables that filter.
		if (severity != null && severity.rank() > getSeverity().rank()) {
			return;
		}
		// Checked before the value key is built, so a rule whose id names no value node never
		// touches the document.
		if (null == m_node) {
			getLogger().error("Error processing mandatory rule '{}': not a value node of the model", getId());
			return;
		}
		// The key pairs the current context with the rule id, so inside a table row it addresses
		// that row's value.
		ContextKey valueId = getValueReference(context);
		// A null filter lets every value through. Otherwise the key must be found in the
		// collection by equals.
		if (null != modelNodeIds && !modelNodeIds.contains(valueId)) {
			return;
		}
		// Matched against the rule object itself, not against its id.
		if (null != ruleIds && !ruleIds.contains(this)) {
			return;
		}
		// The context's group must exist in the document and the rule's own condition must hold;
		// otherwise nothing is reported.
		if (!document.hasGroup(context) || !appliesLocal(document, context)) {
			return;
		}
		// With getDisplayAlways set, the rule is reported without reading the value at all.
		// Otherwise only a null value breaks it.
		if (getDisplayAlways() || isUnset(document, context)) {
			brc.add(new BrokenRule(getId(), getGroup(), getAlertId(), getMessageCode(),
					getMessageParams(document, context), valueId, getSeverity(), getRuleLogicConfigType(), true));
		}
	}

	/**
	 * A value that cannot be read counts as set, so the rule is not reported for it.
	 */
	protected boolean isUnset(Document document, Context context) {
		try {
			// Only null counts as unset; an empty string is a value and satisfies the rule.
			return null == m_node.getValue(document, context);
		} catch (Exception e) {
			getLogger().error("#isUnset: value of '{}' cannot be read in context {}", getId(), context, e);
			// Returning false keeps a read failure from being reported as a missing value.
			return false;
		}
	}

	@Override
	public void addToIndex(HashMap<String, MandatoryRule> mandatoryRulesIndex,
			HashMap<String, AbstractRule> nonMandatoryRulesIndex, AbstractParentRule parent) {
		// The inherited indexing runs first, then this rule is added to the mandatory index as
		// well.
		super.addToIndex(mandatoryRulesIndex, nonMandatoryRulesIndex, parent);
		// Keyed by rule id, which is the node id, so a later rule for the same node replaces an
		// earlier one.
		mandatoryRulesIndex.put(getId(), this);
	}

	@Override
	public void addToIndexByModelId(HashMap<String, List<AbstractRule>> rulesByModelId) {
		// Filed under its own id, which is also the id of the node it checks.
		DataUtils.putInListMap(rulesByModelId, getId(), this);
	}

	/**
	 * Defaults to the message code "mandatory" when no message is configured.
	 */
	@Override
	public String getMessageCode() {
		Message msg = getMessage();
		// A configured message takes over from the default key, and its text key is used instead.
		return (msg != null) ? msg.getTextKey() : "mandatory";
	}

	@Override
	public ContextKey getValueReference(Context context) {
		// A new key is built per call from the given context, so each table row gets a key of its
		// own.
		return new ContextKey(context, getId());
	}

	/**
	 * Condition source from the XML; buildDependencies compiles it into m_condition.
	 */
	@XmlElement(name = "condition", required = false)
	private String m_conditionAttr;

	/**
	 * Not read from the XML. It stays null when no condition is configured or before
	 * buildDependencies has run.
	 */
	@XmlTransient
	private IExpression m_condition;

	/**
	 * Set by buildDependencies, and only when the id names a value node.
	 */
	@XmlTransient
	private ModelInstance m_node;
}
