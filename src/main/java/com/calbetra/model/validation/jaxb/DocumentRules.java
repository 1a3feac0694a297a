/*
 * Root of the validation rule tree as bound from XML, and the Validator that runs it.
 * buildDependencies must run first. It indexes every rule by id, which sets parent links and
 * inherited groups, then lets each rule compile its expressions and register as a dependent, and
 * finally logs group messages that no top-level rule refers to. validate asks every top-level rule
 * to collect broken rules in the global context, then hands the collector the group sequences and
 * group messages to build the result. The index by model node is built lazily on the first lookup.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.data.MapContext;
import com.calbetra.data.Document;
import com.calbetra.data.ContextKey;
import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.validation.BrokenRuleCollector;
import com.calbetra.model.validation.DefaultBrokenRuleCollector;
import com.calbetra.model.validation.Severity;
import com.calbetra.model.validation.ValidationResult;
import com.calbetra.model.validation.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentRulesType")
public class DocumentRules implements Validator, IInitializable, Configuration, AdapterBase {

	public DocumentRules() {
		m_mandatoryRulesIndex = new HashMap<String, MandatoryRule>();
		m_nonMandatoryRulesIndex = new HashMap<String, AbstractRule>();
	}

	public static final boolean DEFAULT_SKIP_EMPTY_ROWS = true;

	@Override
	public MandatoryRule getMandatoryRule(String ruleId) {
		return m_mandatoryRulesIndex.get(ruleId);
	}

	@Override
	public AbstractRule getRule(String ruleId) {
		// Non-mandatory rules are looked up first, so an id present in both indexes returns the
		// non-mandatory rule. An unknown id gives null.
		AbstractRule rule = m_nonMandatoryRulesIndex.get(ruleId);
		if (null != rule) {
			return rule;
		}
		return m_mandatoryRulesIndex.get(ruleId);
	}

	@Override
	public Collection<AbstractRule> getRulesConcerningModelNode(String nodeId) {
		ensureRulesByModelIdIndex();
		// Returns null, not an empty collection, for a node that no rule concerns.
		return m_rulesByModelId.get(nodeId);
	}

	protected void ensureRulesByModelIdIndex()
	{
		// Built once and then cached. FieldRule indexes itself only after its model node is
		// resolved, so the first call must come after buildDependencies or those rules stay
		// missing from the cache.
		if( null == m_rulesByModelId )
		{
			m_rulesByModelId = new HashMap<String, List<AbstractRule>>();
			for(AbstractRule child : m_children)
			{
				child.addToIndexByModelId(m_rulesByModelId);
			}
		}
	}
	
	@Override
	public ValidationResult validate(Document document,
			Collection<ContextKey> modelNodeIds, Severity.Level severity) {
		BrokenRuleCollector bcr = new DefaultBrokenRuleCollector();
		for (AbstractRule child : m_children) {
			// A null rule filter means every rule is checked; modelNodeIds and severity narrow the
			// check as each rule applies them.
			child.collectBrokenRules(bcr, document, MapContext.GLOBAL,
					modelNodeIds, null, severity);
		}
		return bcr.build(m_groupSequences, m_groupMessages);
	}
	
	protected void buildMandatoryRulesIndex() {
		m_mandatoryRulesIndex.clear();
		for (AbstractRule child : m_children) {
			// A null parent marks these as top-level rules, and each parent passes itself on to
			// its own children.
			child.addToIndex(m_mandatoryRulesIndex, m_nonMandatoryRulesIndex, null);
		}
	}

	@Override
	public void initialize() {
		// no action
	}

	@Override
	public void buildDependencies(BuildContext buildContext,
			ParserProvider parserProvider) {
		// Must come before the loop below, because AbstractRule.buildDependencies subscribes each
		// rule through the parent link set here.
		buildMandatoryRulesIndex();
		m_postDisplayHandlerClassMappings = buildContext
				.getProperties(BuildContext.MessageKey.RULES_POST_DISPLAY_HANDLER_MAPPINGS);

		com.calbetra.expression.ExpressionParser parser = parserProvider
				.getParser();
		ModelConfiguration modelConfiguration = buildContext
				.getModel();
		for (AbstractRule child : m_children) {
			child.buildDependencies(this, buildContext, modelConfiguration,
					parser);
		}
		// report configured groups that no top-level rule refers to
		if (m_groupMessages != null && m_groupMessages.getMessageTypeGroup() != null) {
			for (MessageTypeGroup messageTypeGroup : m_groupMessages
					.getMessageTypeGroup()) {
				// Groups without an id are skipped. Only top-level rules are compared, so a group
				// named only on a nested rule is still reported.
				if (messageTypeGroup.getId() != null) {
					boolean match = false;
					for (AbstractRule child : m_children) {
						if (messageTypeGroup.getId().equals(child.getGroup())) {
							match = true;
							break;
						}
					}
					if (!match) {
						getLogger()
								.error("No one mandatory field has a reference to the group {}",
										messageTypeGroup.getId());
					}
				}
			}
		}
	}

	public String getPostDisplayHandlerClass(String key) {
		// Null when no mapping properties were set, so lookups made before buildDependencies
		// return null.
		return m_postDisplayHandlerClassMappings == null ? null
				: m_postDisplayHandlerClassMappings.getProperty(key);
	}

	public Properties getPostDisplayHandlerClassMappings() {
		return m_postDisplayHandlerClassMappings;
	}

	public boolean mustSkipEmptyRowsByDefault() {
		return m_defaultSkipEmptyRows;
	}

	@XmlElement(name = "groups", type = AggregatedMessagesPool.class)
	private AggregatedMessagesPool m_groupMessages;

	@XmlElements({ @XmlElement(name = "groupSequence", type = GroupSequenceNode.class) })
	private List<GroupSequenceNode> m_groupSequences = new ArrayList<GroupSequenceNode>();

	@XmlElements({
			@XmlElement(name = "mandatory", type = MandatoryRule.class),
			@XmlElement(name = "field", type = FieldRule.class),
			@XmlElement(name = "table", type = TableRule.class),
			@XmlElement(name = "ruleSet", type = RuleSet.class) })
	private List<AbstractRule> m_children = new ArrayList<AbstractRule>();

	@XmlTransient
	private final HashMap<String, MandatoryRule> m_mandatoryRulesIndex;

	@XmlTransient
	private final HashMap<String, AbstractRule> m_nonMandatoryRulesIndex;

	@XmlTransient
	private HashMap<String, List<AbstractRule>> m_rulesByModelId;

	@XmlTransient
	private Properties m_postDisplayHandlerClassMappings;

	/**
	 * Defaults to true when the element is absent.
	 */
	@XmlElement(name = "defaultSkipEmptyRows", required = false)
	private boolean m_defaultSkipEmptyRows = DEFAULT_SKIP_EMPTY_ROWS;

}
