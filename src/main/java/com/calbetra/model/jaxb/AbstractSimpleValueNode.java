/*
 * Holds one typed value for a model node per document and context. The value is bound from XML
 * through JAXB and stored in FlaggedValueElement containers, which also carry calculated,
 * overridden and imported flags. buildDependencies must run first: it compiles the expression,
 * calculate and imported-message-id strings, registers the node as their dependent, sets
 * m_expressionProvider, which getExpression reads, and resolves each setting from its own
 * attribute, then the prototype, then a default. After that, values reach a container through four
 * paths: sourceChanged when a watched expression changes, updateValue for explicit writes with
 * constraint checks, innerInitialize, and innerRecalculate. A write that changes the value sets
 * the dirty flag, records a ContextKey and brackets propagate between before and after
 * change-handler calls. Subclasses supply convertValue and doParse.
 */
package com.calbetra.model.jaxb;

import com.calbetra.text.StringUtils;
import com.calbetra.text.DataUtils;
import com.calbetra.message.MessageCodes;
import com.calbetra.data.GroupException;
import com.calbetra.data.Context;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.data.Document;
import com.calbetra.data.ContextKey;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.message.dynamicmappings.jaxb.DynamicMessageMapping;
import com.calbetra.model.constraints.ValueConstraints;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContainerException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ExpressionProvider;
import com.calbetra.model.ConstraintsViolationBehavior;
import com.calbetra.model.ExpressionOwner;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.action.AlertResult;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.core.BuildContext;
import com.calbetra.expression.ExpressionCompiler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractSimpleValueNodeType", propOrder = { 
        "m_importedMessageIdAttr", 
        "m_postimportTransferActionId", 
        "m_expressionAttr",
        "m_calculateAttr", 
        "m_resetOnSwitchToManualAttr",
        "m_overridable",
        "m_changeHandler",
        "m_userChangeHandler",
        "m_validator",
        "m_behaviorOnConstraintsViolationAttr",
        "m_defaultValue",
        "m_wrongformatMessageCode",
})
public abstract class AbstractSimpleValueNode<T>
        extends AbstractValueNode
        implements ExpressionOwner, ValueConstraints, ExpressionProvider
{
    // Property id that getProperty answers with the parsed default value instead of delegating to
    // the superclass.
    static final String PROP_DEFAULT_VALUE = "defaultValue";
    protected static final boolean DEFAULT_CALCULATE = true;
    protected static final Boolean DEFAULT_RESET_ON_SWITCH_TO_MANUAL = Boolean.TRUE;
    protected static final boolean DEFAULT_IS_CALCULATED = false;
    protected static final boolean DEFAULT_IS_OVERRIDABLE = false;
    protected static final boolean DEFAULT_IS_OVERRIDEN = false;
    // Null sentinel for no value: getRealValue returns it when no container can be read, and
    // innerInitialize and innerRecalculate compare against it to avoid creating containers for
    // null values.
    protected static final Object DEFAULT_VALUE = null;
    
    
    // As bound, this may hold a DOM Element. buildDependencies replaces it with the result of
    // parse, so after building it holds a T or null.
    @XmlElement(name = "defaultValue", required = false)
    private T m_defaultValue;
    
    @XmlElement(name = "expression", required = false)
    protected String m_expressionAttr;
    
    @XmlElement(name = "calculate", required = false)
    protected String m_calculateAttr;

    // Null means the element was absent, and buildDependencies then takes the prototype's resolved
    // m_resetOnSwitchToManual, or keeps the TRUE initializer when there is no prototype.
    @XmlElement(name = "resetOnSwitchToManual", type = boolean.class, required = false)
    protected Boolean m_resetOnSwitchToManualAttr;
    
    @XmlElement(name = "overridable", required = false)
    protected Boolean m_overridable;

    @XmlElement(name = "importedMessageId", required = false)
    protected String m_importedMessageIdAttr;

    @XmlElement(name = "postimportTransferActionId", required = false)
    protected String m_postimportTransferActionId;

    @XmlElement(name = "userChangeHandler", required = false)
    protected ChangeHandlerNode m_userChangeHandler;
    
    @XmlElement(name = "changeHandler", required = false)
    protected ChangeHandlerNode m_changeHandler;

    @XmlElement(name = "validator", required = false)
    protected ValidatorNode m_validator;
    
    @XmlElement(name = "formatMessageCode", required = false)
    protected String m_wrongformatMessageCode;

    // Raw XML setting. Only the resolved m_behaviorOnConstraintsViolation below is read at
    // runtime.
    @XmlElement(name = "behaviorOnConstraintsViolation", type = ConstraintsViolationBehavior.class, required = false)
    private ConstraintsViolationBehavior m_behaviorOnConstraintsViolationAttr;
    

    // Resolved at build from the attribute, then the prototype's resolved field, then
    // getDefaultBehaviorOnConstraintsViolation. The configure methods use it whenever the
    // validator reports no behavior of its own.
    @XmlTransient
    private ConstraintsViolationBehavior m_behaviorOnConstraintsViolation;

    @XmlTransient
    protected IExpression m_expression;

    // getExpression delegates here, so a different provider can supply the effective expression
    // per document and context. buildDependencies sets it to this only when it is still null, so a
    // provider assigned earlier is kept.
    @XmlTransient
    protected ExpressionProvider m_expressionProvider;
    
    @XmlTransient
    protected IExpression m_calculate;

    // Runtime copy of resetOnSwitchToManual. sourceChanged reads it when the calculate expression
    // switches the node to manual.
    @XmlTransient
    protected boolean m_resetOnSwitchToManual = DEFAULT_RESET_ON_SWITCH_TO_MANUAL;

    @XmlTransient
    protected IExpression m_importedMessageId;

    public String getExpressionAttribute() {
        return m_expressionAttr;
    }

    
    public void setExpressionAttribute(String expression) {
        m_expressionAttr = expression;
    }


    @Override
    public void buildDependencies(BuildContext context, ModelConfiguration modelConfig, ExpressionParser parser)
    {
        super.buildDependencies(context, modelConfig, parser);
        // May be null. Only the prototype's already resolved fields are read, never its raw
        // attributes.
        AbstractSimpleValueNode<T> prototype = modelConfig.getPrototype(this, AbstractSimpleValueNode.class);

        // addDependent makes this node receive sourceChanged calls with the compiled expression as
        // source. The same pattern follows for the calculate and imported-message-id expressions.
        m_expression = ExpressionCompiler.compileExpressionChecked(modelConfig, parser, m_expressionAttr, true);
        if (m_expression != null)
            m_expression.addDependent(this);
        
        if (m_expressionProvider == null)
            m_expressionProvider = this;

        m_calculate = ExpressionCompiler.compileExpressionChecked(modelConfig, parser, m_calculateAttr, true);
        if (m_calculate != null)
            m_calculate.addDependent(this);

        if (m_resetOnSwitchToManualAttr!=null)
            m_resetOnSwitchToManual = m_resetOnSwitchToManualAttr.booleanValue();
        else if (prototype != null)
            m_resetOnSwitchToManual = prototype.m_resetOnSwitchToManual;

        m_importedMessageId = ExpressionCompiler.compileExpressionChecked(modelConfig, parser, m_importedMessageIdAttr, true);
        if (m_importedMessageId != null)
            m_importedMessageId.addDependent(this);

        if (m_changeHandler != null)
            m_changeHandler.buildDependencies(context, modelConfig, parser);
        
        if (m_userChangeHandler != null)
            m_userChangeHandler.buildDependencies(context, modelConfig, parser);
        
        if (m_validator != null)
            m_validator.buildDependencies(context, modelConfig, parser);
        
        // A default that fails to parse is logged inside parse and becomes null, so the node then
        // has no default.
        m_defaultValue = parse(m_defaultValue);
        
        m_postimportTransferActionId = StringUtils.safeTrim(m_postimportTransferActionId);
        
        if (m_behaviorOnConstraintsViolationAttr != null)
            m_behaviorOnConstraintsViolation = m_behaviorOnConstraintsViolationAttr;
        else if (prototype != null)
            m_behaviorOnConstraintsViolation = prototype.m_behaviorOnConstraintsViolation;
        
        // Runs after the prototype fallback, so a prototype with a resolved behavior wins over
        // this class's default.
        if (m_behaviorOnConstraintsViolation == null)
            m_behaviorOnConstraintsViolation = getDefaultBehaviorOnConstraintsViolation();
    }

    protected ConstraintsViolationBehavior getDefaultBehaviorOnConstraintsViolation()
    {
        // Subclasses may override this; the base default restores the previous value when a
        // constraint is violated.
        return ConstraintsViolationBehavior.RESTORE_PREVIOUS;
    }

    protected Object evaluateExpression(Document doc, Context context)
    {
        // Callers must first make sure getExpression is non-null (mustCalculate checks this). The
        // raw result is normalized by the subclass's convertValue before it reaches a container.
        return convertValue(doc,context,getExpression(doc, context).evaluate(doc, context));
    }

    @Override
    public void sourceChanged(ChangeSource source, Document doc, Context context, ChangeEvent event)
    {
        super.sourceChanged(source, doc, context, event);
        
        // The effective expression is compared by identity, so when another provider supplies it,
        // notifications from that expression count here too.
        if (source == getExpression(doc,context))
        {
            // The value is evaluated before the override check, but an overridden container is
            // never written, so a user override outlives expression changes.
            if (mustCalculate(doc, context))
            {
                Object value = evaluateExpression(doc, context);
                try
                {
                    if (!isOverridden(doc, context))
                    {
                        FlaggedValueElement container = (FlaggedValueElement)getOrCreateContainer(doc, context);
                        // The block runs only when updateValue returns true, and notifications
                        // follow that result. When it returns false, no dirty flag, event key or
                        // handler call happens.
                        if (container.updateValue(value))
                        {
                            doc.setDirty(true);
                            if (event != null)
                                event.add(new ContextKey(context,getId()));
                        
                            // The change handler runs twice, with false before propagate updates
                            // dependents and with true after, so it sees both the pre-propagation
                            // and the final state.
                            if (this.getChangeHandler() != null)
                                this.getChangeHandler().handleChange(this, container, event, false);
    
                            propagate(doc, context, event);
                            
                            if (this.getChangeHandler() != null)
                                this.getChangeHandler().handleChange(this, container, event, true);
                        }
                    }
                }
                catch (GroupException ex)
                {
                    // Container creation or update failures are only logged; no dirty flag or
                    // event is produced.
                    this.getLogger().error("Expression update: ", ex);
                }
            }
        }
        else if (source == m_calculate)
        {
            // Only Boolean.TRUE counts as calculated; null, false or any other result means
            // manual.
            boolean calculated = Boolean.TRUE.equals(m_calculate.evaluate(doc, context));
            
            try
            {
                FlaggedValueElement container = (FlaggedValueElement)getOrCreateContainer(doc, context);
                // Everything below runs only when updateCalculated returns true for the new
                // calculate state.
                if (container.updateCalculated(calculated))
                {
                    // mustCalculate evaluates the calculate expression again and also requires an
                    // effective expression. Calculated with no expression therefore takes the
                    // manual branch.
                    if (calculated && mustCalculate(doc,context))
                        container.updateValue(evaluateExpression(doc,context));
                    else
                    {
                        // On switching to manual the value goes back to the default only if
                        // configured. The override flag is cleared only for overridable nodes,
                        // since only they can have set it.
                        if (m_resetOnSwitchToManual)
                            container.updateValue(getDefaultValue());
                        
                        if (isOverridable(doc,context))
                            container.updateOverridden(false);
                    }
                    
                    doc.setDirty(true);
                    if (event != null)
                        event.add(new ContextKey(context,getId()));
                
                    if (this.getChangeHandler() != null)
                        this.getChangeHandler().handleChange(this, container, event, false);

                    propagate(doc, context, event);
                    
                    if (this.getChangeHandler() != null)
                        this.getChangeHandler().handleChange(this, container, event, true);
                }
            }
            catch (GroupException ex)
            {
                this.getLogger().error("Calculate update: ", ex);
            }
        }
    }
    
    @Override
    public Object getValue(Document doc, Context context)
        throws GroupException
    {
        // For a disabled node with an alternate value, that value is returned and the container is
        // not read at all; getRealValue always reads the container.
        if (this.hasAlternateValueOnDisable() && !this.isEnabled(doc, context))
            return getValueOnDisable(doc, context);
        
        return getRealValue(doc, context);
    }

    @Override
    public Object getRealValue(Document doc, Context context)
        throws GroupException
    {
        // Stays null when the context is insufficient, when no container exists, or when the
        // container lookup fails (logged).
        Object res = DEFAULT_VALUE; 
        if (sufficientContext(context))
        {
            try
            {
                FlaggedValueElement container = getValueContainer(doc, context);
                if (container != null)
                    res = getRealValue(container);
            }
            catch (ContainerException ex)
            {
                this.getLogger().error("Invalid container: {} for {}", new Object[] { context, getId(), ex });
            }
        }
        return res;
    }
    
    @Override
    public Object getValue(FlaggedValueElement container) 
    {
        if (this.hasAlternateValueOnDisable() && !this.isEnabled(container))
            return this.getValueOnDisable(container);
        return container.getValue();
    }

    @Override
    public Object getRealValue(FlaggedValueElement container) 
    {
        return container.getValue();
    }

    public Object getDefaultValue()
    {
        return m_defaultValue;
    }
    
    @Override
    public Object getImportedValue(Document doc, Context context)
            throws GroupException
    {
        if (sufficientContext(context))
        {
            try
            {
                // Reads the imported value, not the regular value of the container.
                FlaggedValueElement container = getValueContainer(doc, context);
                if (container == null)
                    return null;
                return container.getImportedValue();
            }
            catch (ContainerException ex)
            {
                this.getLogger().error("Invalid container: {} for {}", new Object[] { context, getId(), ex });
            }
        }
        return null;
    }

    @Override
    public Object getImportedValue(FlaggedValueElement container)
    {
        return container.getImportedValue();
    }
    
    @Override
    public void setImportedValue(Document doc, Context context, Object value)
            throws GroupException
    {
        if (sufficientContext(context))
        {
            try
            {
                // Creates the container when missing so an imported value can be stored before any
                // regular value. With an insufficient context the value is dropped without an
                // error.
                FlaggedValueElement container = 
                    (FlaggedValueElement)getOrCreateContainer(doc, context);
                    container.setImportedValue(value);
            }
            catch (GroupException ex)
            {
                this.getLogger().error("Context: {} not found in base", context, ex);
            }
        }
    }

    @Override
    public void setImportedValue(FlaggedValueElement container, Object value)
    {
        container.setImportedValue(value);
    }

    
    
    public IExpression getCalculate()
    {
        return m_calculate;
    }
    
    public String getCalculateAttribute()
    {
        return m_calculateAttr;
    }

    
    public void setCalculateAttribute(String calculate)
    {
        this.m_calculateAttr = calculate;
    }

    @Override
    public void setExpressionProvider(ExpressionProvider provider)
    {
        m_expressionProvider = provider;
    }
    
    public IExpression getExpression(Document doc, Context context)
    {
        // Delegates to the provider, so the result can vary with document and context when the
        // provider is not this node.
        return m_expressionProvider.getExpression(this, doc, context);
    }
    
    @Override
    public IExpression getOwnExpression()
    {
        return m_expression;
    }
    
    @Override
    public void setOwnExpression(IExpression expression)
    {
        // Detaches this node from the old expression so it stops getting that expression's change
        // notifications.
        if (m_expression != null)
            m_expression.removeDependent(this);
        m_expression = expression;
    }
    
    @Override
    public IExpression getExpression(ExpressionOwner owner, Document doc, Context context)
    {
        // As its own provider the node ignores owner and returns its compiled expression.
        return getOwnExpression();
    }

    @Override
    public boolean isOverridable(Document doc, Context context) 
                throws GroupException
    {
        // The document and context are not used; an absent setting means not overridable.
        return this.m_overridable == null ? DEFAULT_IS_OVERRIDABLE : this.m_overridable.booleanValue();
    }

    @Override
    public boolean isCalculated(Document doc, Context context) 
            throws GroupException
    {
        // No effective expression means not calculated, and an expression without a calculate
        // expression is always calculated. With both, the stored container flag wins when a
        // container exists; otherwise the calculate expression is evaluated directly.
        if (getExpression(doc, context) != null)
        {
             if (getCalculate() != null)
             {
                 if (sufficientContext(context))
                 {
                     try
                     {
                         FlaggedValueElement container = getValueContainer(doc, context);
                         if (container != null)
                             return isCalculated(container);
                         
                         return Boolean.TRUE.equals(getCalculate().evaluate(doc,context));
                     }
                     catch (ContainerException ex)
                     {
                         this.getLogger().error("Invalid container: {} for {}", new Object[] { context, getId(), ex });
                         // A failed container lookup reports manual instead of falling back to
                         // evaluating the calculate expression.
                         return false;
                     }
                 }
                 return Boolean.TRUE.equals(getCalculate().evaluate(doc, context));
            }
            return true;
        }
        return false;
    }
        
    @Override
    public boolean isCalculated(FlaggedValueElement container)
    {
        Group group = container.getGroup();
        // Uses the document and context of the container's group, so this overload needs no
        // caller-supplied context.
        if (getExpression(group.getDocument(), group.getContext()) != null)
             return (getCalculate() == null || container.isCalculated());
        return false;
    }

    @Override
    public boolean isOverridden(Document doc, Context context) 
            throws GroupException
    {
        if (sufficientContext(context))
        {
            try
            {
                FlaggedValueElement container = getValueContainer(doc, context);
                if (container == null)
                    return false;
                
                return container.isOverridden();
            }
            catch (ContainerException ex)
            {
                this.getLogger().error("Invalid container: {} for {}", new Object[] { context, getId(), ex });
            }
        }
        
        return false;
    }
    
    @Override
    public boolean isOverridden(FlaggedValueElement container)
    {
        // Reads only the container flag, unlike the document overload, which also treats a missing
        // container or an insufficient context as not overridden.
        return container.isOverridden();
    }
    
    @SuppressWarnings("PMD.NPathComplexity")
    @Override
    public AlertReference updateValue(Document doc, Context context, Object value,
            ChangeEvent changes, 
            UpdateFlags flags)
                throws GroupException, ContextException, ConstraintsException
    {
        // Unlike setImportedValue, an insufficient context is an error here rather than a silent
        // no-op.
        if (!sufficientContext(context))
            throw new ContextException(this.getId(), context);

        ConstraintsException ce = null;
        boolean changed = false;
        Object convertedValue = convertValue(doc, context, value);
        FlaggedValueElement container = (FlaggedValueElement)getOrCreateContainer(doc, context);
        // Null input on a calculating node means revert to the computed value: it is re-evaluated,
        // the override is cleared, and changed is set to true even when the stored value stays the
        // same.
        if (convertedValue == null && mustCalculate(doc,context))
        {
            container.updateValue(evaluateExpression(doc,context));
            container.updateOverridden(false);
            changed = true;
        }
        else
        {
            Object adjustedValue = null;
            try
            {
                // A non-adjustable violation is rethrown before anything is written. An adjustable
                // one stores its adjusted value and is held in ce to be thrown after
                // notifications.
                adjustedValue = checkValueConstraints(doc, context, convertedValue);
            }
            catch(ConstraintsException ex)
            {
                if (!ex.isAdjustable())
                    throw ex;
                ce = ex;
                adjustedValue = ce.getAdjustedValue();
            }
            
            // The assignment inside the condition is deliberate: changed keeps the result of
            // updateValue and later decides whether processUpdates runs.
            if (changed = container.updateValue(adjustedValue))
            {
                // On a calculating, overridable node a non-null write marks the value as a manual
                // override, and a null adjusted value, such as one set by a SET_NULL behavior,
                // clears it.
                if (mustCalculate(doc,context) && isOverridable(doc, context))
                    container.updateOverridden(adjustedValue != null);
            }
            else if (DataUtils.isNotEqual(adjustedValue, value) && changes != null)
                changes.add(new ContextKey(context,getId()));
        }
        
        AlertReference alertReference = null;
        if (changed)
            alertReference = processUpdates(doc, context, changes, container, flags);
        
        // The adjustable violation surfaces only after the adjusted value is stored and processed;
        // in that case the alert reference is not returned.
        if (ce != null)
            throw ce;
        
        return alertReference;
    }
    
    // With messageMapping, the mapping for the code in the model's version descriptor supplies the
    // text key and parameters. It falls back to the plain code, kind and arguments when mapping is
    // off, no mapping exists or its parameters fail to evaluate.
    protected ConstraintsException createConstraintsException(
            String messageCode, boolean messageMapping, 
            Document doc, 
            Context context, 
            ConstraintsException.Type kind, Object... arguments)
    {
        ConstraintsException res = null;
        if (messageMapping)
        {
            DynamicMessageMapping m = this.getModel().getVersionDescriptor().getMessageMapping(messageCode);
            if (m != null)
            {
                try
                {
                    res = new ConstraintsException(m.getTextKey(), m.getTextParams(doc, context));
                }
                catch(GroupException ex)
                {
                    this.getLogger().error("#createConstraintsException: error for messageCode:{}", messageCode, ex);
                }
            }
        }
        if (res == null)
            res = new ConstraintsException(messageCode, kind, arguments);
        return res;
    }
        
        
    protected AlertReference processUpdates(Document doc, Context context, 
            ChangeEvent changes, 
            FlaggedValueElement container, 
            UpdateFlags flags)
    {
        // The model is told about every change, even with UpdateFlags.NONE; the flags only gate
        // the dirty flag, the event key, the handlers and propagation.
        this.getModel().valueBaseChanged(this, doc, changes);
        AlertReference alertReference = null;
        if (flags != UpdateFlags.NONE)
        {
            doc.setDirty(true);
            if (changes != null)
                changes.add(new ContextKey(context,getId()));
        
            // The user handler runs only for USER updates, and always before the general handler.
            // firstNonNull keeps the earliest non-null alert across the four calls: if the user
            // handler's first call returns A and the general handler returns B, A is returned.
            if (flags == UpdateFlags.USER && this.getUserChangeHandler() != null)
                alertReference = DataUtils.firstNonNull(alertReference, this.getUserChangeHandler().handleChange(this, container, changes, false));
                
            if (this.getChangeHandler() != null)
                alertReference = DataUtils.firstNonNull(alertReference, this.getChangeHandler().handleChange(this, container, changes, false));

            propagate(doc, context, changes);
            
            if (flags == UpdateFlags.USER && this.getUserChangeHandler() != null)
                alertReference = DataUtils.firstNonNull(alertReference,this.getUserChangeHandler().handleChange(this, container, changes, true));
                
            if (this.getChangeHandler() != null)
                alertReference = DataUtils.firstNonNull(alertReference,this.getChangeHandler().handleChange(this, container, changes, true));
        }
        return alertReference;
    }

    @Override
    public void recalculateAndUpdate(Document doc, Context context,
            ChangeEvent outer,  
            UpdateFlags flags)
                throws GroupException, ContextException, ConstraintsException
    {
        // innerRecalculate returns null when nothing changed, which skips processUpdates and
        // leaves outer untouched; otherwise its events are processed and then merged into outer.
        ChangeEvent events = innerRecalculate(doc, context);
        if (events != null)
        {
            FlaggedValueElement container = (FlaggedValueElement)getContainer(doc, context);
            processUpdates(doc, context, events, container, flags);

            if (outer != null)
                outer.addAll(events);
        }
    }
    
    @Override
    public void resetValue(Document doc, Context context, ChangeEvent changes, UpdateFlags flags)
                throws GroupException, ContextException, ConstraintsException
    {
        // The default goes through updateValue, so constraints, handlers and the
        // null-means-recompute rule all apply; a null default on a calculating node recalculates.
        updateValue(doc, context, this.getDefaultValue(),  changes, flags);
    }
    
    @Override
    protected ChangeEvent innerInitialize(Document doc, Context context)
    {
        ChangeEvent changes = super.innerInitialize(doc, context);
        
        // The initial value is computed when calculating, else the default. A null result creates
        // no container, and the method returns the superclass result unchanged.
        Object value = DEFAULT_VALUE;
        boolean mustCalculate = mustCalculate(doc, context);
        if (mustCalculate)
            value = evaluateExpression(doc, context);
        else
            value = getDefaultValue();
        
        if (DataUtils.isNotEqual(value, DEFAULT_VALUE))
        {
       
            try
            {
                FlaggedValueElement container = (FlaggedValueElement)getOrCreateContainer(doc, context);
                // setCalculated stores the flag unconditionally, unlike updateCalculated, whose
                // result gates notifications elsewhere.
                container.setCalculated(mustCalculate); 
                container.updateValue(value);
                // A non-null event signals to the caller that something was initialized; no
                // ContextKey is added here.
                if (changes == null)
                    changes = new ChangeEvent();
            }
            catch (GroupException ex)
            {
                this.getLogger().error("Value initialization: ", ex);
            }
        }
        return changes;
    }
    
    
    @Override
    protected ChangeEvent innerRecalculate(Document doc, Context context)
    {
        ChangeEvent changes = super.innerRecalculate(doc, context); 
        
        Object value = DEFAULT_VALUE;
        try
        {
            boolean mustCalculate = mustCalculate(doc, context);
            // Overridden values are left alone. When the new value is null, an existing container
            // is only fetched so a stored value can be cleared, and none is created.
            if (!isOverridden(doc, context) && mustCalculate)
            {
                value = evaluateExpression(doc, context);
                FlaggedValueElement container = 
                    (FlaggedValueElement)(DataUtils.isNotEqual(value, DEFAULT_VALUE) ? 
                            getOrCreateContainer(doc, context) :  getContainer(doc, context));
                
                // The non-short-circuit | makes both calls run, so the flag is stored even when
                // the value reports false. Because | binds tighter than &&, an event is created
                // only when either call returns true and the super call returned none.
                if (container != null && (container.updateValue(value) | container.updateCalculated(true) && changes == null))
                    changes = new ChangeEvent();
            }
            else if (this.m_calculate != null)
            {
                FlaggedValueElement container = 
                        (FlaggedValueElement)(DataUtils.isNotEqual(mustCalculate, true) ? 
                            getOrCreateContainer(doc, context) : getContainer(doc, context));

                // When the calculated flag changes and the superclass produced no events, the
                // default is written with force. If the superclass did produce events, the default
                // is not applied here.
                if (container.updateCalculated(mustCalculate) && changes == null )
                {
                    changes = new ChangeEvent();
                    changes = updateDefaultValue(doc, context, mustCalculate, true, changes);
                }
            }
            else
            {
                // No calculate expression: either no expression at all, or an overridden
                // calculated node, whose call returns at once because calculated is true. Without
                // force, an existing non-null value is kept and re-validated.
                changes = updateDefaultValue(doc, context, mustCalculate, false, changes);
            }
        }
        catch (GroupException ex)
        {
            this.getLogger().error("Value recalculation: ", ex);
        }
        return changes;
    }
    
    protected ChangeEvent updateDefaultValue(Document doc, Context context, boolean calculated, boolean force, ChangeEvent changes)
    {
        // Only manual nodes take defaults. A non-null default is written when forced or when the
        // container is empty; otherwise the stored value is re-checked against the current
        // constraints.
        if (!calculated) {
            Object value = getDefaultValue();
            boolean valueUpdated = false;
            try {
                if (DataUtils.isNotEqual(value, DEFAULT_VALUE)) {
                    FlaggedValueElement container = (FlaggedValueElement) getOrCreateContainer(doc, context);
                    if (force || container.getValue() == null) {
                        container.setCalculated(calculated);
                        container.updateValue(value);
                        valueUpdated = true;
                        if (changes == null)
                            changes = new ChangeEvent();
                    }
                }

                if (!valueUpdated) {
                    FlaggedValueElement container = (FlaggedValueElement) getContainer(doc, context);
                    if (container != null) {
                        value = container.getValue();
                        Object adjValue = null;
                        try {
                            // If there is no violation the value is written back as itself. An
                            // adjustable violation replaces it with the adjusted value, and a
                            // non-adjustable one replaces it with null; both cases are logged as a
                            // warning.
                            adjValue = checkValueConstraints(doc, context, value);
                        }
                        catch(ConstraintsException ex) {
                            if (ex.isAdjustable())
                                adjValue = ex.getAdjustedValue();
                            this.getLogger().warn("Value {} of value container {}{} is no longer valid in model version {} (reason: {}). Value will be replaced by {}", 
                                    value, this.getId(), context, doc.getMinorVersion(), 
                                    ex.getReason(), adjValue,
                                    ex);
                        }
                        // This repair does not add to changes, so callers get no event for it.
                        container.updateValue(adjValue);
                    }
                }
            } catch (GroupException ex) {
                this.getLogger().error("Value recalculation: ", ex);
            }
        }
        return changes;
    }
    
    protected Object checkValueConstraints(Document doc, Context context, Object value)
            throws ConstraintsException
    {
        // With no validator any value passes unchanged. A violation is reconfigured through the
        // configure methods; the validator's own behavior takes precedence, and the node's
        // resolved behavior is used when it returns null.
        if (m_validator != null) {
            try
            {
                m_validator.validate(this, doc, context, value);
            }
            catch (ConstraintsException ce)
            {
                ConstraintsException exception;
                if (ce.isAdjustable())
                    exception = configureAdjustableConstraintsException(doc, context, ce.getAdjustedValue(), ce, m_validator.getBehaviorOnConstraintsViolation());
                else
                    exception = configureUnadjustableConstraintsException(doc, context, ce, m_validator.getBehaviorOnConstraintsViolation());
                
                throw exception;
            }
        }
        return value;
    }


    @Override
    public void addValidatorFunction(ValidatorCallFunctionNode vcfn)
    {
        // The validator is created on first use, so functions can be added to a node that declared
        // none in XML.
        if (this.m_validator == null)
            this.m_validator = new ValidatorNode();
        this.m_validator.addValidatorFunction(vcfn);
    }


    public Boolean hasValidator()
    {
        return Boolean.valueOf(this.m_validator != null);
    }
    
    protected abstract Object convertValue(Document doc, Context context, Object value);

    
    public ChangeHandlerNode getUserChangeHandler()
    {
        return this.m_userChangeHandler;
    }


    public void setUserChangeHandler(ChangeHandlerNode changeHandler)
    {
        this.m_userChangeHandler = changeHandler;
    }

    
    public ChangeHandlerNode getChangeHandler()
    {
        return this.m_changeHandler;
    }


    public void setChangeHandler(ChangeHandlerNode changeHandler)
    {
        this.m_changeHandler = changeHandler;
    }
    

    @Override
    public boolean mustCalculate(Document doc, Context context)
    {
        // False without an effective expression. With a calculate expression, that expression is
        // evaluated on each call and only Boolean.TRUE counts; without one, any node with an
        // expression always calculates.
        if (getExpression(doc, context) == null)
            return false;
      
        if (m_calculate != null)
            return Boolean.TRUE.equals(m_calculate.evaluate(doc, context));
        
        return true;
    }
    
    @Override
    public String getImportedMessageId(Document doc, Context context)
            throws ContainerException, GroupException
    {
        try
        {
            // The default id is used when there is no imported value or no compiled message-id
            // expression. Any exception, including a ClassCastException from a non-String result,
            // is logged and also yields the default.
            return getImportedValue(doc, context) == null || m_importedMessageId == null ?
                    getDefaultImportedMessageId() : 
                    (String) m_importedMessageId.evaluate(doc, context);
        }
        catch (Exception ex)
        {
            this.getLogger().error("#getImportedMessageId: error", ex);
            return getDefaultImportedMessageId();
        }
    }
    
    protected String getDefaultImportedMessageId()
    {
        return MessageCodes.defaultImportedMessageId(getValueType());
    }

    @Override
    public String getPostimportTransferActionId()
    {
        return this.m_postimportTransferActionId;
    }

    protected T parse(Object data)
    {
        // Null stays null, a DOM Element is parsed from its text content, and anything else goes
        // to doParse as is. Parse failures are logged and become null instead of propagating.
        if (data == null)
            return null;
        
        String parsableValue = null;
        try
        {
            if (data instanceof Element)
            {
                parsableValue = ((Element)data).getTextContent();
                return parsableValue == null ? null : doParse(parsableValue);
            }
            return doParse(data);
        }
        catch(Exception ex)
        {
            this.getLogger().error("Error parsing {} for node '{}'", data, this.getId(), ex);
            return null;
        }
    }

    protected abstract T doParse(Object parsableValue)
                    throws Exception;

    @Override
    public ValueConstraints getConstraints(Document doc, Context context)
    {
        return getStaticConstraints();
    }

    @Override
    public ValueConstraints getStaticConstraints()
    {
        // The node is its own constraints object, the same for every document and context.
        return this;
    }

    @Override
    public Document.ValueType getValueContainerType()
    {
        return this.getValueType();
    }

    @Override
    public String getNodeTypeName()
    {
        return this.getValueType().getLabel();
    }

    @Override
    public Object getProperty(Document doc, Context context, String propertyId)
        throws GroupException
    {
        if (PROP_DEFAULT_VALUE.equals(propertyId))
            return getDefaultValue();
        return super.getProperty(doc, context, propertyId);
    }

    @Override
    protected boolean doesHaveContent(Document doc, Context context)
            throws GroupException
    {
        // Compares the effective value, including a disabled node's alternate value, with the
        // default: a node holding its default, or null when the default is null, has no content.
        return DataUtils.isNotEqual(getValue(doc, context), getDefaultValue());
    }
    
    @Override
    public String getWrongFormatMessageCode(Document doc, Context context)
    {
        // An explicit formatMessageCode wins over the code derived from the value type.
        if (m_wrongformatMessageCode != null)
            return m_wrongformatMessageCode;
        return this.getDefaultWrongFormatMessageCode();
    }
    
    protected String getDefaultWrongFormatMessageCode()
    {
        return MessageCodes.getCode(MessageCodes.Kind.WRONG_FORMAT, getValueType());
    }
     
    
    protected ConstraintsException configureUnadjustableConstraintsException(Document doc, Context context,
            ConstraintsException ex,
            ConstraintsViolationBehavior behOnCnstViolation)
    {
        // A null behavior falls back to the node's resolved one. With nothing to adjust,
        // ADJUST_OR_RESTORE restores like RESTORE_PREVIOUS, and ADJUST_OR_SET_NULL sets null like
        // SET_NULL. DO_NOTHING suppresses and also discards the exception.
        if (behOnCnstViolation == null)
            behOnCnstViolation = m_behaviorOnConstraintsViolation;
        switch (behOnCnstViolation)
        {
        case DO_NOTHING:
            ex.setSuppressed(true);
            ex.discard();
            break;
        case ADJUST_OR_RESTORE:
        case RESTORE_PREVIOUS:
            configureRestoreValue(doc, context, ex);
            break;
        case SET_NULL:
        case ADJUST_OR_SET_NULL:
            ex.setAdjustedValue(null);
            break;
        }
        
        return ex;
    }
    
    
    protected ConstraintsException configureAdjustableConstraintsException(Document doc, Context context, Object adjValue,
            ConstraintsException ex,
            ConstraintsViolationBehavior behOnCnstViolation)
    {
        if (behOnCnstViolation == null)
            behOnCnstViolation = m_behaviorOnConstraintsViolation;
        // Here DO_NOTHING only suppresses and does not discard. The ADJUST variants take the
        // validator's adjusted value, and RESTORE_PREVIOUS ignores it.
        switch (behOnCnstViolation)
        {
        case DO_NOTHING:
            ex.setSuppressed(true);
            break;
        case ADJUST_OR_SET_NULL:
        case ADJUST_OR_RESTORE:
            ex.setAdjustedValue(adjValue);
            break;
        case RESTORE_PREVIOUS:
            configureRestoreValue(doc, context, ex);
            break;
        case SET_NULL:
            ex.setAdjustedValue(null);
            break;
        }
        
        return ex;
    }
    
    protected void configureRestoreValue(Document doc, Context context,
            ConstraintsException ex) 
    {
        try
        {
            // Runs before any write, so getValue still returns the value held before the update;
            // for a disabled node this may be its alternate value. On failure the adjusted value
            // is left as the validator set it.
            ex.setAdjustedValue(getValue(doc, context));
        }
        catch (GroupException ge)
        {
            this.getLogger().error("#configureRestoreValue: error trying to restore previous value", ge);
        }
    }
    
    @Override
    public AlertResult confirmUpdate(Document doc, Context context, Object value)
            throws GroupException, ContextException, ConstraintsException
    {
        // Same context precondition as updateValue, checked before any handler is asked.
        if (!sufficientContext(context))
            throw new ContextException(this.getId(), context);

        return processPrevalidation(value, doc, context);
    }
    
    
    protected AlertResult processPrevalidation(Object value, Document doc, Context context)
    {
        AlertResult alertResult = null;
        // Only one handler is consulted: the user handler if present, else the general one. With
        // neither, null is returned, meaning no alert.
        if (this.getUserChangeHandler() != null)
            alertResult = this.getUserChangeHandler().confirmChange(this, value, doc, context);
        else if (this.getChangeHandler() != null)
            alertResult = this.getChangeHandler().confirmChange(this, value, doc, context);
        return alertResult;
    }
}
