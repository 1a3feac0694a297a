/*
 * Leaf rule that marks one model value as broken whenever its invalid expression evaluates to
 * true. buildDependencies resolves the model node named by the reference attribute, falling back
 * to the rule id, and compiles the expression. If either step fails it logs and leaves the rule
 * inert, and collectBrokenRules then logs again on every call and adds nothing. The rule is
 * indexed by id among non-mandatory rules, and by model node id for lookups by node.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.text.DataUtils;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.ContextKey;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.message.jaxb.Message;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelNode;
import com.calbetra.model.validation.BrokenRule;
import com.calbetra.model.validation.BrokenRuleCollector;
import com.calbetra.model.validation.RuleLogic;
import com.calbetra.model.validation.Severity;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldType")
public class FieldRule extends AbstractSimpleRule {

	@Override
	protected String getLocalConditionAttribute() {
		// Negates the invalidity expression, so x > 3 becomes !(x > 3); with no expression the
		// result is false.
		return m_invalidAttr == null ? "false" : "!(" + m_invalidAttr + ")";
	}
	
	@Override
	protected IExpression getLocalCondition() {
		// The rule has no condition of its own, so appliesLocal passes and only ancestor
		// conditions matter.
		return null;
	}

	@Override
	public void buildDependencies(DocumentRules documentRules,
			BuildContext buildContext, ModelConfiguration modelConfiguration,
			ExpressionParser parser) {
		super.buildDependencies(documentRules, buildContext,
				modelConfiguration, parser);
		// Runs before the invalid check, so a rule without a reference points at its own id even
		// when setup stops early.
		if (m_nodeAttr == null) {
			m_nodeAttr = getId();
		}
		if (null == m_invalidAttr) {
			getLogger()
					.error("Error processing field rule '{}': the invalidity condition cannot be empty",
							getId());
			return;
		}
		ModelNode target = modelConfiguration.getNode(m_nodeAttr);
		if (target == null || !(target instanceof ModelInstance)) {
			getLogger()
					.error("Error processing field rule '{}': the id of the model reference does not identify an IModelValueNode",
							getId());
			return;
		}
		m_node = (ModelInstance) target;
		m_invalid = ExpressionCompiler.compileExpressionChecked(modelConfiguration,
				parser, m_invalidAttr, true);
		if (null != m_invalid) {
			m_invalid.addDependent(this);
		}
	}

	@Override
	public void collectBrokenRules(BrokenRuleCollector brc, Document document,
			Context context, Collection<ContextKey> modelNodeIds,
			Collection<AbstractRule> ruleIds, Severity.Level severity) {
		// A requested rank higher than the rule's own filters the rule out. For example,
		// requesting rank 2 skips a rule of rank 1, while rank 1 or null keeps it.
		if (severity != null && severity.rank() > getSeverity().rank()) {
			return; // ignoring the rule, not matching the requested severity
		}
		if (null == m_node) {
			getLogger()
					.error("Error processing field rule '{}': id '{}' not found in model or is not an IModelValueNode",
							getId(), m_nodeAttr);
			return;
		}
		if (null == m_invalid) {
			getLogger()
					.error("Error processing field rule '{}': the expression for the invalidity condition is null",
							getId());
			return;
		}
		boolean validate = true;
		ContextKey valueId = null;
		// Every filter that is given must accept the rule: the value key for the current context
		// must be listed, and the rule itself must be in ruleIds. When both filters are null, the
		// rule is always checked.
		if (null != modelNodeIds) {
			valueId = getValueReference(context);
			validate &= modelNodeIds.contains(valueId);
		}
		if (null != ruleIds) {
			validate &= ruleIds.contains(this);
		}
		if (validate) {
			// Only Boolean.TRUE breaks the rule; null or any other result leaves it unbroken. The
			// value key already computed is reused, otherwise one is built for the current
			// context.
			if (Boolean.TRUE.equals(m_invalid.evaluate(document, context))) {
				brc.add(new BrokenRule(getId(), getGroup(),
						getAlertId(), getMessageCode(), getMessageParams(document,
								context), (null != valueId) ? valueId : new ContextKey(
								context, m_node.getId()), getSeverity(),
								RuleLogic.Type.STANDARD));
			}
		}
	}

	@Override
	public void addToIndex(HashMap<String, MandatoryRule> mandatoryRulesIndex,
			HashMap<String, AbstractRule> nonMandatoryRulesIndex,
			AbstractParentRule parent) {
		super.addToIndex(mandatoryRulesIndex, nonMandatoryRulesIndex, parent);
		// Registers under the rule id after the parent step, so a later rule with the same id
		// replaces this entry.
		nonMandatoryRulesIndex.put(super.getId(), this);
	}

	@Override
	public void addToIndexByModelId(
			HashMap<String, List<AbstractRule>> rulesByModelId) {
		// Requires m_node to have been resolved by buildDependencies; a rule whose node it could not
		// resolve concerns no node.
		if (null != m_node) {
			DataUtils.putInListMap(rulesByModelId, m_node.getId(), this);
		}
	}

	@Override
	public String getMessageCode() {
		Message msg = getMessage();
		// Falls back to the code field when no message is configured, where the base class returns
		// null.
		return (msg != null) ? msg.getTextKey() : "field";
	}

	@Override
	public ContextKey getValueReference(Context context) {
		return null != m_node ? new ContextKey(context, m_node.getId()) : null;
	}

	@XmlElement(name = "invalid", required = true)
	private String m_invalidAttr;

	@XmlTransient
	private IExpression m_invalid;

	@XmlAttribute(name = "reference", required = false)
	private String m_nodeAttr;

	@XmlTransient
	private ModelInstance m_node;
}
