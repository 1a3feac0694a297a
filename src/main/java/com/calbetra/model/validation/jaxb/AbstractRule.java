/*
 * Base of every validation rule: it holds the link to the enclosing rule, the inherited group and
 * the set of dependents to notify on change. Building a rule tree takes two passes in order. First
 * addToIndex sets the parent link and the group. Then buildDependencies registers each rule as a
 * dependent of its parent, so a change that reaches a parent is passed down to its children by
 * propagate. Subclasses supply the local condition, the broken check and the collection of broken
 * rules.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.event.ChangeEvent;
import com.calbetra.event.Dependent;
import com.calbetra.event.ChangeSource;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.ContextKey;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.validation.BrokenRuleCollector;
import com.calbetra.model.validation.Severity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractRuleType")
@XmlSeeAlso(value={AbstractParentRule.class, AbstractSimpleRule.class})
public abstract class AbstractRule implements ChangeSource, Dependent, AdapterBase {

	protected AbstractRule() {
		m_dependents = new HashSet<Dependent>();
	}

	// True only when this rule's condition and every ancestor's condition hold. The local check
	// runs first, so ancestors are evaluated only when it passes. A table rule's condition, and
	// those above it, are evaluated in the table's context: the row attribute is removed.
	public boolean applies(Document document, Context context) {
		if(!appliesLocal(document, context))
		{
			return false;
		}

		if(null != getParentRule())
		{
			AbstractParentRule parent = getParentRule();
			if(parent instanceof TableRule && null != ((TableRule) parent).getNode())
			{
				return parent.applies(document, context.withoutAttribute(((TableRule) parent).getNode().getId()));
			}
			return parent.applies(document, context);
		}
		else
		{
			return true;
		}
	}
	
	// Only an exact Boolean.TRUE passes, so a null or non-boolean result counts as not applying.
	// Having no condition at all counts as applying.
	protected boolean appliesLocal(Document document, Context context)
	{
		if(null == getLocalCondition())
		{
			return true;
		}
		return Boolean.TRUE.equals(getLocalCondition().evaluate(document, context));
	}
	
	protected abstract IExpression getLocalCondition();
	
	public String getGroup() {
		return m_group;
	}

	// An explicit group attribute always wins. Otherwise the parent's group is copied, and a
	// top-level rule, whose parent is null, keeps null.
	protected void updateGroup(AbstractParentRule parent) {
		if( null == m_group )
		{
			if( null != parent )
			{
				m_group = parent.getGroup();
			}
		}
	}

	public AbstractParentRule getParentRule() {
		return m_parentRule;
	}

	// Must run before buildDependencies, which reads the parent link set here.
	public void addToIndex(HashMap<String, MandatoryRule> mandatoryRulesIndex, HashMap<String, AbstractRule> nonMandatoryRulesIndex, AbstractParentRule parent) {
		m_parentRule = parent;
		updateGroup(parent);
	}
	
	public abstract void addToIndexByModelId( HashMap<String, List<AbstractRule>> rulesByModelId );

	public void buildDependencies(DocumentRules documentRules,
			BuildContext buildContext,
			ModelConfiguration modelConfiguration, ExpressionParser parser) {
		// Subscribes to the parent, so changes to the parent's condition flow down to this rule.
		AbstractRule parent = getParentRule();
		if( null != parent )
		{
			parent.addDependent(this);
		}
	}

	@Override
	public void addDependent(Dependent dependent) {
		// Backed by a HashSet, so adding the same dependent twice registers it only once.
		m_dependents.add(dependent);
	}
	
	@Override
	public boolean isRowDependent() {
		return false;
	}

	@Override
	public void removeDependent(Dependent dependent) {
		m_dependents.remove(dependent);
	}

	@Override
	public void sourceChanged(ChangeSource source, Document document,
			Context context, ChangeEvent event) {
		// Whatever the original source was, dependents see this rule as the source of the
		// forwarded event.
		propagate(document, context, event);
	}
	
	protected void propagate( Document document, Context context, ChangeEvent event )
	{
		for(Dependent dep : m_dependents)
		{
			dep.sourceChanged(this, document, context, event);
		}
	}
	
	public abstract void collectBrokenRules( BrokenRuleCollector collector, Document document, Context context, Collection<ContextKey> modelNodeIds, Collection<AbstractRule> ruleIds, Severity.Level severity );
	public abstract boolean isBroken(Document document, Context context);
	
	public abstract ContextKey getValueReference( Context context );
	
	@XmlTransient
	private AbstractParentRule m_parentRule;

	// Not bound by JAXB, so the set is created in the constructor instead.
	@XmlTransient
	private Set<Dependent> m_dependents;
	
	@XmlAttribute(name="group", required=false)
	private String m_group;
}
