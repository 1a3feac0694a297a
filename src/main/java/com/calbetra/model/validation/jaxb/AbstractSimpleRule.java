/*
 * Base of leaf rules that carry an id, a severity, an optional message, an alert id and a
 * post-display handler. buildDependencies wires the message and the handler and fixes the
 * effective rule logic, which defaults to STANDARD. isBroken answers for one rule in one context.
 * It walks up to the top ancestor, asks that ancestor to collect broken rules restricted to this
 * rule's chain and value, then checks the collector for this rule's id.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.data.GroupException;
import com.calbetra.data.Document;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Context;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.message.jaxb.Message;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.validation.BrokenRuleCollector;
import com.calbetra.model.validation.DefaultBrokenRuleCollector;
import com.calbetra.model.validation.RuleLogic;
import com.calbetra.model.validation.Severity;
import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractSimpleRuleType")
@XmlSeeAlso(value = { FieldRule.class, MandatoryRule.class })
public abstract class AbstractSimpleRule extends AbstractRule {

	protected String getId() {
		return m_id;
	}

	protected Message getMessage() {
		return m_message;
	}

	protected Severity.Level getSeverity() {
		return m_severity;
	}

	public String getMessageCode() {
		return (m_message != null) ? m_message.getTextKey() : null;
	}

	public Object[] getMessageParams(Document document, Context context) {
		// A GroupException raised while resolving parameters is logged and turned into null, which
		// is also the value returned when no message is set.
		try {
			return (m_message != null) ? m_message.getTextParams(document,
					context) : null;
		} catch (GroupException e) {
			getLogger().error("#getMessageParams: error", e);
			return null;
		}
	}

	public String getAlertId() {
		return m_alertId;
	}

	protected abstract String getLocalConditionAttribute();

	public void invokePostDisplayHandler(ModelConfiguration modelConfiguration,
			Document document, Context context) {
		if (null != m_postDisplayHandler) {
			m_postDisplayHandler.handlePostDisplay(modelConfiguration,
					document, context);
		}
	}

	@Override
	public void buildDependencies(DocumentRules documentRules,
			BuildContext buildContext,
			ModelConfiguration modelConfiguration, ExpressionParser parser) {
		super.buildDependencies(documentRules, buildContext,
				modelConfiguration, parser);

		if (null != m_message) {
			m_message.buildDependencies(modelConfiguration, parser);
		}

		if (null != m_postDisplayHandler) {
			m_postDisplayHandler.buildDependencies(buildContext,
					modelConfiguration, parser);
		}
		// Set only here, so before buildDependencies the effective logic is null and
		// getDisplayAlways returns false.
		m_effectiveRuleLogic = m_ruleLogic != null ? m_ruleLogic
				: RuleLogic.Type.STANDARD;
	}

	@Override
	public boolean isBroken(Document document, Context context) {
		// When the document has no group for this context, the rule counts as not broken and
		// nothing is evaluated.
		if (!document.hasGroup(context)) {
			return false;
		}

		if (!applies(document, context)) {
			return false;
		}

		// A local collector, so the lookup below sees only the results of this check.
		BrokenRuleCollector brc = new DefaultBrokenRuleCollector();
		List<ContextKey> valueIds = null;
		ContextKey valueId = getValueReference(context);
		if (null != valueId) {
			valueIds = Arrays.asList(valueId);
		}
		Collection<AbstractRule> ruleIds = new ArrayList<AbstractRule>();

		// Walks from this rule up to the root, adding each rule to the filter and removing each
		// table ancestor's row attribute from the context. Example: a field inside a table inside
		// a ruleSet yields ruleIds of field, table and ruleSet, a context without the table's row
		// attribute, and last set to the ruleSet.
		AbstractRule current = this;
		Context applicableContext = context;
		AbstractRule last = current;
		while (null != current) {
			ruleIds.add(current);
			last = current;
			if (last instanceof TableRule) {
				applicableContext = applicableContext
						.withoutAttribute(((TableRule) last).getNode().getId());
			}
			current = current.getParentRule();
		}

		// Collection starts at the root, with the rule chain and this rule's value key as filters,
		// so only this rule's path and value are checked. A null severity leaves out the severity
		// check, as in FieldRule.
		last.collectBrokenRules(brc, document, applicableContext, valueIds,
				ruleIds, null);

		return brc.isBrokenFor(getId());
	}

	protected RuleLogic.Type getRuleLogicConfigType() {
		return m_effectiveRuleLogic;
	}

	protected boolean getDisplayAlways() {
		return RuleLogic.Type.COMPOSITE == getRuleLogicConfigType();
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id);
	}

	@XmlElement(name = "message", type = Message.class, required = false)
	private Message m_message;

	@XmlElement(name = "alertId", type = String.class, required = false)
	private String m_alertId;

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	@XmlAttribute(name = "type", required = true)
	private Severity.Level m_severity;

	@XmlAttribute(name = "logicType", required = false)
	private RuleLogic.Type m_ruleLogic;
	@XmlTransient
	private RuleLogic.Type m_effectiveRuleLogic;

	@XmlElement(name = "postDisplayHandler", type = PostDisplayHandlerNode.class, required = false)
	protected PostDisplayHandlerNode m_postDisplayHandler;

}
