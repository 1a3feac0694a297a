/*
 * A metamodel node whose stored value is the boolean outcome of a condition expression, and which
 * passes most value, state and update calls to one of two model references chosen by that stored
 * outcome. buildDependencies compiles the condition and both references and registers this node as
 * their dependent, so their changes reach sourceChanged. A condition change rewrites the stored
 * boolean and propagates; a change from the currently active reference only propagates. Each query
 * comes in two forms: by document and context, which looks up the container, and by
 * FlaggedValueElement, which takes document and context from the element's group. The compiled
 * fields stay null until buildDependencies has run.
 */
package com.calbetra.model.jaxb;

import com.calbetra.text.DataUtils;
import com.calbetra.core.BuildContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.data.GroupException;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.DataElement;
import com.calbetra.data.Document;
import com.calbetra.data.Document.ValueType;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.IModelReference;
import com.calbetra.model.constraints.ValueConstraints;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContainerException;
import com.calbetra.model.ContextException;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.action.AlertResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "conditionalReferenceType", propOrder = { "m_conditionAttr", "m_trueReferenceAttr", "m_falseReferenceAttr" })
public class ConditionalReferenceNode extends AbstractValueNode implements ValueConstraints
	{
	// Type name returned by getNodeTypeName.
	public static final String NODE_TYPE_NAME = "CONDITIONAL_REFERENCE";

	// Raw condition text from XML; when absent, the build compiles the literal "true" instead and
	// initialize evaluates it once.
	@XmlElement(name = "condition", required = false)
	protected String m_conditionAttr;
	// Raw reference texts, compiled into m_trueReference and m_falseReference during the build.
	@XmlElement(name = "trueReference", required = false)
	protected String m_trueReferenceAttr;
	@XmlElement(name = "falseReference", required = false)
	protected String m_falseReferenceAttr;

	// Transient compiled forms, not marshalled; each may be null if compilation yields null, and
	// every delegating method then falls back to null or false.
	@XmlTransient
	protected IExpression m_condition;
	@XmlTransient
	protected IModelReference	m_trueReference;
	@XmlTransient
	protected IModelReference	m_falseReference;

	/**
	 * build method resolves the attribute expressions
	 */
	@Override
	public void buildDependencies(BuildContext context, ModelConfiguration config, ExpressionParser parser)
		{
		// The inherited build runs first, before this node's own expressions are compiled.
		super.buildDependencies(context, config, parser);

		// the condition attribute
		m_condition = ExpressionCompiler.compileExpressionChecked(config, parser, (m_conditionAttr == null ? "true" : m_conditionAttr), true);
		// Registering as a dependent makes every condition change arrive in sourceChanged with
		// m_condition as the source.
		if (m_condition != null)
			{
			m_condition.addDependent(this);
			}
		
		// Both references are also registered, so a change in either reaches sourceChanged; only
		// the active one triggers propagation there.
		m_trueReference = ExpressionCompiler.compileReferenceChecked(config, parser, m_trueReferenceAttr, true);
		if(m_trueReference != null)
			m_trueReference.addDependent(this);
		m_falseReference = ExpressionCompiler.compileReferenceChecked(config, parser, m_falseReferenceAttr, true);
		if(m_falseReference != null)
			m_falseReference.addDependent(this);
		
		// The type comparison only logs an error; the build goes on with mismatched references.
		if(m_trueReference != null && m_falseReference != null)
			{
			// paranoid sanity checking
			ValueConstraints trueConstraints = m_trueReference.getStaticConstraints();
			ValueConstraints falseConstraints = m_falseReference.getStaticConstraints();
			if(trueConstraints != null && falseConstraints != null && trueConstraints.getValueType() != falseConstraints.getValueType())
				getLogger().error("the true and false references of the conditional reference {} have incompatible types: {} is {}, while {} is {}. This may (and very probably will) result in incorrect behaviour. Please correct it", getId(), m_trueReferenceAttr, trueConstraints, m_falseReferenceAttr, falseConstraints);
			}
		}

	/**
	 * initialize nodes with their start values
	 */
	@Override
	public void initialize(Document doc, Context ctx, ChangeEvent evt)
		{
		// The inherited initialization runs before the condition value is stored.
		super.initialize(doc, ctx, evt);
		// A missing condition attribute compiles to a constant that never reports a change, so it
		// is evaluated once here to store TRUE and make the true reference active; evt is null, so
		// no context key is recorded.
		if (m_conditionAttr == null)
			sourceChanged(m_condition, doc, ctx, null);
		}

	/********************************* class specific ***********************************/

	@Override
	public ValueType getValueContainerType()
		{
		// The container holds the condition outcome, not the referenced value, hence BOOLEAN.
		return ValueType.BOOLEAN;
		}

	/**
	 * called when a depended node has changed its state
	 */
	@Override
	public void sourceChanged(ChangeSource source, Document doc, Context ctx, ChangeEvent evt)
		{
		// Sources are matched by identity against the compiled expressions.
		if (source == m_condition)
			{
			Object val = m_condition.evaluate(doc, ctx);
			try
				{
			 	FlaggedValueElement fe = (FlaggedValueElement)getOrCreateContainer(doc, ctx);
			 	// Propagation and the context key happen only when updateValue returns true; an
			 	// unchanged condition causes no event.
			 	if(fe.updateValue(val))
					{
					// active reference may have changed!
					if (evt!=null)
						evt.add(new ContextKey(ctx,getId()));
					propagate(doc, ctx, evt);
					}
				}
			catch(GroupException ge)
				{
				getLogger().error("Condition update: ", ge);
				}
			}
		else
			{
			try
				{
				// Only a change from the reference that is currently active propagates; changes
				// from the inactive reference or other sources go to the inherited handling.
				if (source == getActiveModelReference(doc, ctx))
					{
					// referenced node has changed
					if (evt != null)
						evt.add(new ContextKey(ctx, getId()));
					propagate(doc, ctx, evt);
					}
				else
					super.sourceChanged(source, doc, ctx, evt);
				}
			catch (GroupException ge)
				{
				getLogger().error("Referenced container update: ", ge);	
				}
			}
		}
	/**
	 * Determines the referenced node according to condition value
	 */
	private IModelReference getActiveModelReference(Document doc, Context ctx) throws GroupException
		{
		// The empty branch skips the container lookup when the context is insufficient and falls
		// through to evaluating the condition live at the end.
		if(!sufficientContext(ctx))
			;
		else try
			{
			// An existing container decides by its stored value; a missing container (null) makes
			// the condition be evaluated live, and a ContainerException is logged and also ends in
			// live evaluation.
			FlaggedValueElement fe = getValueContainer(doc, ctx);
			if(fe!=null)
				return getActiveModelReference(fe);
			else
				return (Boolean.TRUE.equals(getConditionValue(doc, ctx))?m_trueReference:m_falseReference);
			}
		catch(ContainerException ce)
			{
			getLogger().error("Invalid container: {} for {}", ctx, getId(), ce);	
			}
		return Boolean.TRUE.equals(getConditionValue(doc, ctx))?m_trueReference:m_falseReference;
		}
	
	private IModelReference getActiveModelReference(FlaggedValueElement fe)
		{
		// Boolean.TRUE.equals means a null or non-Boolean stored value selects the false
		// reference.
		if(Boolean.TRUE.equals(fe.getValue()))
			return m_trueReference;
		else
			return m_falseReference;
		}
	
	private IModelReference getInactiveModelReference(IModelReference active)
		{
		// Returns the other branch; an argument matching neither reference, such as null, gives
		// null.
		if(active == m_trueReference)
			return m_falseReference;
		else if(active == m_falseReference)
			return m_trueReference;
		return null;
		}
	/******************************** metamodel API ************************************/
	
	@Override
	public Object getValue(Document doc, Context ctx) throws GroupException 
		{
		// A disabled node with an alternate disable value reports that value instead of asking the
		// active reference.
		return hasAlternateValueOnDisable() && !isEnabled(doc,ctx)?getValueOnDisable(doc, ctx):getValueImpl(doc, ctx, false);
		}

	@Override
	public Object getRealValue(Document doc, Context ctx) throws GroupException
		{
		return getValueImpl(doc, ctx, true);
		}
	
	// getRealFormat chooses between the reference's getRealValue and getValue; a GroupException
	// from the reference is logged and mapped to null, while one from choosing the reference
	// propagates to the caller.
	protected Object getValueImpl(Document doc, Context ctx, boolean getRealFormat) throws GroupException 
		{
		IModelReference ref = getActiveModelReference(doc, ctx);
		if(ref!=null)
			try
				{
				return getRealFormat?ref.getRealValue(doc, ctx):ref.getValue(doc, ctx);
				}
			catch(GroupException ge)
				{
				getLogger().error("Missing group: {}", ctx, ge);
				return null;						
				}		
		return null;
		}
	
	@Override
	public Object getValue(FlaggedValueElement fe)
		{
		return hasAlternateValueOnDisable() && !isEnabled(fe)?getValueOnDisable(fe):getValueImpl(fe, false);
		}

	@Override
	public Object getRealValue(FlaggedValueElement fe)
		{
		return getValueImpl(fe, true);
		}

	protected Object getValueImpl(FlaggedValueElement fe, boolean getRealFormat)
		{
		IModelReference ref = getActiveModelReference(fe);
		if(ref != null)
			{
			// The document and context for the reference are recovered from the group holding the
			// element.
			Group containingGroup = fe.getGroup();
			Document doc = containingGroup.getDocument();
			Context ctx = containingGroup.getContext();
			try
				{
				return getRealFormat?ref.getRealValue(doc, ctx):ref.getValue(doc, ctx);
				}
			catch(GroupException ge)
				{
				getLogger().error("Weird: group existing but throws error {}", containingGroup, ge);
				return null;						
				}
			}
		return null;
		}
	
	@Override
	public Object getImportedValue(Document doc, Context ctx) throws GroupException
		{
		// A value imported into this node's own container takes precedence; only when it is null
		// is the active reference consulted.
		Object val = getOwnImportedValue(doc,ctx);
		if(val!=null)
			return val;
		IModelReference ref = getActiveModelReference(doc, ctx);
		return ref==null?null:ref.getImportedValue(doc,ctx);		
		}

	// Returns null for an insufficient context, a missing container or an invalid container, so
	// the caller falls back to the reference.
	protected Object getOwnImportedValue(Document doc, Context ctx) throws GroupException
		{		
		if(!sufficientContext(ctx))
			return null;
		else try
			{
			FlaggedValueElement fe = getValueContainer(doc, ctx);
			if(fe==null)
				return null;
			return getImportedValue(fe);
			}
		catch(ContainerException ce)
			{
			getLogger().error("Invalid container: {} for {}", ctx, getId(), ce);	
			return null;
			}
		}

	@Override
	public Object getImportedValue(FlaggedValueElement fe)
		{
		IModelReference ref = getActiveModelReference(fe);
		if(ref != null)
			{
			Group containingGroup = fe.getGroup();
			Document doc = containingGroup.getDocument();
			Context ctx = containingGroup.getContext();
			try
				{
				Object ret = ref.getImportedValue(doc, ctx);
				if(ret != null)
					return ret;
				// Falls back to the inactive branch: with a TRUE condition, an empty true
				// reference and an imported value on the false reference, the false reference's
				// value is returned.
				ref = getInactiveModelReference(ref);
				if(ref!=null)
					ret = ref.getImportedValue(doc, ctx);
				return ret==null?null:ret;
				}
			catch(GroupException ge)
				{
				getLogger().error("Weird: group existing but throws error {}", containingGroup, ge);
				return null;					
				}
			}
		return null;
		}

	@Override
	public void setImportedValue(Document doc, Context ctx, Object value) throws GroupException
		{
		// Imports are refused by logging only; no exception is thrown and nothing is stored.
		getLogger().error("Attempted to import directly to the conditional reference '{}'. This is not allowed: values should be imported directly to the model nodes.", getId());
		}

	@Override
	public void setImportedValue(FlaggedValueElement fe, Object newValue)
		{
		getLogger().error("Attempted to import directly to the conditional reference '{}'. This is not allowed: values should be imported directly to the model nodes.", getId());
		}

	@Override
	public boolean isOverridable(Document doc, Context ctx) throws GroupException
		{
		IModelReference ref = getActiveModelReference(doc, ctx);
		return ref!=null?ref.isOverridable(doc, ctx):false;
		}

	@Override
	public boolean isEnabled(Document doc, Context ctx) throws GroupException
		{
		// Enabled requires both the inherited rule and the active reference's node being
		// enabled.
		if(super.isEnabled(doc, ctx))
			{
			IModelReference ref = getActiveModelReference(doc, ctx);
			// With no active reference the node counts as disabled.
			return ref!=null?ref.isEnabled(doc, ctx):false;
			}
		return false;
		}

	@Override
	public boolean isEnabled(DataElement de)
		{
		if(super.isEnabled(de))
			{
			FlaggedValueElement fe = (FlaggedValueElement)de;
			IModelReference ref = getActiveModelReference(fe);
			if(ref!=null)
				{
				Group containingGroup = de.getGroup();
				Document doc = containingGroup.getDocument();
				Context ctx = containingGroup.getContext();
				try
					{
					return ref.isEnabled(doc, ctx);
					}
				catch(GroupException ge)
					{
					getLogger().error("Weird: group existing but throws error {}", containingGroup, ge);		
					return false;
					}
				}								
			}
		return false;
		}

	@Override
	public boolean isMandatory(Document doc, Context ctx) throws GroupException
		{
		// An explicit mandatory rule on this node overrides whatever the active reference says.
		if(hasMandatoryRule())
			return super.isMandatory(doc, ctx);
		IModelReference ref = getActiveModelReference(doc, ctx);
		return ref!=null?ref.isMandatory(doc, ctx):false;
		}

	@Override
	public boolean isMandatory(FlaggedValueElement fe)
		{
		if(hasMandatoryRule())
			return super.isMandatory(fe);
		IModelReference ref = getActiveModelReference(fe);
		if(ref!=null)
			{
			Group containingGroup = fe.getGroup();
			Document doc = containingGroup.getDocument();
			Context ctx = containingGroup.getContext();
			try
				{
				return ref.isMandatory(doc, ctx);
				}
			catch(GroupException ge)
				{
				getLogger().error("Weird: group existing but throws error {}", containingGroup, ge);		
				return false;
				}
			}								
		return false;
		}

	@Override
	public boolean isCalculated(Document doc, Context ctx) throws GroupException
		{
		IModelReference ref = getActiveModelReference(doc, ctx);
		return ref!=null?ref.isCalculated(doc, ctx):false;
		}

	@Override
	public boolean isCalculated(FlaggedValueElement fe)
		{
		IModelReference ref = getActiveModelReference(fe);
		if(ref!=null)
			{
			Group containingGroup = fe.getGroup();
			Document doc = containingGroup.getDocument();
			Context ctx = containingGroup.getContext();
			try
				{
				return ref.isCalculated(doc, ctx);
				}
			catch(GroupException ge)
				{
				getLogger().error("Weird: group existing but throws error {}", containingGroup, ge);		
				return false;
				}
			}								
		return false;
		}

	@Override
	public boolean mustCalculate(Document doc, Context ctx) throws GroupException
		{
		IModelReference ref = getActiveModelReference(doc, ctx);
		return ref!=null?ref.mustCalculate(doc, ctx):false;
		}

	@Override
	public boolean isOverridden(Document doc, Context ctx) throws GroupException
		{
		IModelReference ref = getActiveModelReference(doc, ctx);
		return ref!=null?ref.isOverridden(doc, ctx):false;
		}

	@Override
	public boolean isOverridden(FlaggedValueElement fe)
		{
		IModelReference ref = getActiveModelReference(fe);
		if(ref!=null)
			{
			Group containingGroup = fe.getGroup();
			Document doc = containingGroup.getDocument();
			Context ctx = containingGroup.getContext();
			try
				{
				return ref.isOverridden(doc, ctx);
				}
			catch(GroupException ge)
				{
				getLogger().error("Weird: group existing but throws error {}", containingGroup, ge);		
				return false;
				}
			}								
		return false;
		}

	@Override
	public AlertReference updateValue(Document doc, Context ctx, Object newValue, ChangeEvent evt, UpdateFlags flags) throws GroupException, ContextException, ConstraintsException
		{
		// Unlike the read methods, update operations throw ContextException for an insufficient
		// context.
		if(!sufficientContext(ctx))
			throw new ContextException(this.getId(), ctx);
		IModelReference ref = getActiveModelReference(doc, ctx);
		if(ref!=null)
			{
			AlertReference ret = ref.updateValue(doc, ctx, newValue, evt, flags);
			// After delegating, this node's context key is recorded only when the reference's
			// resulting value differs from the requested one, as when the reference stores
			// something other than newValue.
			if(DataUtils.isNotEqual(ref.getValue(doc, ctx), newValue))
				if(evt!=null)
					evt.add(new ContextKey(ctx,getId()));
			return ret;
			}
		return null;
		}

	@Override
	public void recalculateAndUpdate(Document doc, Context ctx, ChangeEvent evt, UpdateFlags flags) throws GroupException, ContextException, ConstraintsException
		{
		if(!sufficientContext(ctx))
			throw new ContextException(this.getId(), ctx);
		// Recalculation applies only to the active reference; the inactive one is left unchanged.
		IModelReference ref = getActiveModelReference(doc, ctx);
		if(ref!=null)
			ref.recalculateAndUpdate(doc, ctx, evt, flags);
		}

	@Override
	public void resetValue(Document doc, Context ctx, ChangeEvent evt, UpdateFlags flags) throws GroupException, ContextException, ConstraintsException
		{
		if(!sufficientContext(ctx))
			throw new ContextException(this.getId(), ctx);
		// Only the active reference is reset.
		IModelReference ref = getActiveModelReference(doc, ctx);
		if(ref!=null)
			ref.resetValue(doc, ctx, evt, flags);
		}

	/********************************* class specific ***********************************/

	public IExpression getCondition()
		{
		return m_condition;
		}

	public Boolean getConditionValue(Document doc, Context ctx)
		{
		// A null condition counts as TRUE; the result is cast to Boolean, so a non-Boolean
		// evaluation throws ClassCastException, while a null result later selects the false
		// reference.
		return m_condition==null?Boolean.TRUE:(Boolean)m_condition.evaluate(doc, ctx);
		}
	
	// Setting the condition here does not register this node as its dependent.
	public void setCondition(IExpression condition)
		{
		this.m_condition = condition;
		}

	/******************************* For metamodel ***********************************/

	@Override
	public ValueConstraints getConstraints(Document doc, Context ctx)
		{
		// Constraints come from the active reference; a null reference or a GroupException falls
		// back to the static constraints.
		try
			{
			IModelReference ref = getActiveModelReference(doc, ctx);
			if(ref!=null)
				return ref.getConstraints(doc, ctx);
			}
		catch(GroupException ge)
			{
			getLogger().error("#getConstraints: error", ge);
			}
		return getStaticConstraints();
		}
	
	@Override
	public ValueConstraints getStaticConstraints()
		{
		// The true reference is preferred for static constraints, else the false one; when neither
		// yields constraints, this node itself is returned.
		IModelReference ref = m_trueReference!=null?m_trueReference:m_falseReference;
		if(ref!=null)
			{
			ValueConstraints ret = ref.getStaticConstraints();
			if(ret!=null)
				return ret;
			getLogger().error("ConditionalReferenceNode.getConstraints: reference returned null constraints");
			}
		else
			getLogger().error("ConditionalReferenceNode.getConstraints: reference is null, returning this");
		return this;
		}

	@Override
	public ValueType getValueType()
		{
		return null;// no static value type is known as it entirely depends on the referenced node
		}

	@Override
	public String getNodeTypeName()
		{
		return NODE_TYPE_NAME;
		}

	@Override
	public String getImportedMessageId(Document doc, Context ctx) throws ContainerException, GroupException
		{
		IModelReference ref = getActiveModelReference(doc, ctx);
		if(ref!=null)
			return ref.getImportedMessageId(doc, ctx);
		return null;
		}

	@Override
	public String getPostimportTransferActionId()
		{
		// The true reference's action id wins when non-null; otherwise the false reference's id,
		// possibly null, is returned.
		String id = null;
		if(m_trueReference!=null)
			{
			id = m_trueReference.getPostimportTransferActionId();
			if(id!=null)
				return id;
			}
		if(m_falseReference!=null)
			id = m_falseReference.getPostimportTransferActionId();
		return id;
		}
	
	public IModelReference getTrueReference()
		{
		return m_trueReference;
		}
	
	public IModelReference getFalseReference()
		{
		return m_falseReference;
		}

	@Override
	protected boolean doesHaveContent(Document doc, Context ctx) throws GroupException
		{
		IModelReference ref = getActiveModelReference(doc, ctx);
		// Content is the content of the active reference's node.
		if(ref!=null && ref.hasContent(doc,ctx))
			return true;
		return false;
		}
	

	@Override
	public String getWrongFormatMessageCode(Document doc, Context ctx) throws GroupException
		{
		// The wrong-format message code is that of the active reference, or null when there is
		// none.
		IModelReference ref = getActiveModelReference(doc, ctx);
		if(ref!=null)
			return ref.getWrongFormatMessageCode(doc, ctx);
		return null;
		}

	@Override
	public AlertResult confirmUpdate(Document doc, Context ctx, Object newValue) throws GroupException, ContextException, ConstraintsException
		{
		// The confirmation is asked of the active reference only; without one, null is returned.
		if(!sufficientContext(ctx))
			throw new ContextException(this.getId(), ctx);
		IModelReference ref = getActiveModelReference(doc, ctx);
		if(ref!=null)
			return ref.confirmUpdate(doc, ctx, newValue);
		return null;
		}
	}
