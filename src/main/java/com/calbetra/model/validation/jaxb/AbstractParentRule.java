/*
 * Container rule that groups child rules under an optional condition and passes build steps down
 * the tree. Its children come from the mandatory, field, table and ruleSet elements. Each index or
 * build call first runs the shared AbstractRule step for the container, then repeats the call on
 * every child with this rule as their parent. It is never broken itself and refers to no value, so
 * validation results come only from its descendants.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.ContextKey;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractParentRuleType")
@XmlSeeAlso(value = {TableRule.class, RuleSet.class})
public abstract class AbstractParentRule extends AbstractRule {
	
	// Returns the live list rather than a copy, so any change made through it alters the rule
	// tree.
	protected List<AbstractRule> getChildren() {
		return m_children;
	}

	@Override
	public void buildDependencies(DocumentRules documentRules,
			BuildContext buildContext, ModelConfiguration modelConfiguration,
			ExpressionParser parser) {
		super.buildDependencies(documentRules, buildContext, modelConfiguration, parser);
		// The condition is compiled after the parent link has been registered. A null result
		// leaves the rule unconditional, because appliesLocal then returns true. Registering as a
		// dependent of the expression lets a change in its inputs reach this rule, and propagate
		// then passes it on to the children.
		m_condition = ExpressionCompiler.compileExpressionChecked(modelConfiguration, parser, m_conditionAttr, true);
		if(null != m_condition)
		{
			m_condition.addDependent(this);
		}
		for (AbstractRule child : m_children) {
			child.buildDependencies(documentRules, buildContext,
					modelConfiguration, parser);
		}
	}

	@Override
	public void addToIndex(HashMap<String, MandatoryRule> mandatoryRulesIndex, HashMap<String, AbstractRule> nonMandatoryRulesIndex, AbstractParentRule parent) {
		// The parent step runs first, so this rule has already inherited its group before the
		// children copy it in updateGroup.
		super.addToIndex(mandatoryRulesIndex, nonMandatoryRulesIndex, parent);
		for(AbstractRule child : m_children)
		{
			child.addToIndex(mandatoryRulesIndex, nonMandatoryRulesIndex, this);
		}
	}
	
	@Override
	public void addToIndexByModelId(
			HashMap<String, List<AbstractRule>> rulesByModelId) {
		// Only the children are indexed by model node; the container itself concerns no node.
		for(AbstractRule child : m_children)
		{
			child.addToIndexByModelId(rulesByModelId);
		}
	}
	
	@Override
	protected IExpression getLocalCondition() {
		return m_condition;
	}
	
	@Override
	public boolean isBroken(Document document, Context context) {
		return false;
	}
	
	@Override
	public ContextKey getValueReference(Context context) {
		return null;
	}
	
	@XmlElements({
		@XmlElement(name="mandatory", type=MandatoryRule.class),
		@XmlElement(name="field", type=FieldRule.class),
		@XmlElement(name="table", type=TableRule.class),
		@XmlElement(name="ruleSet", type=RuleSet.class)
	})
	private List<AbstractRule> m_children = new ArrayList<AbstractRule>();
	
	@XmlTransient
	private IExpression m_condition;
	
	@XmlElement(name="condition", required=false)
	private String m_conditionAttr;
}
