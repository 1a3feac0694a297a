/*
 * Shared base for nodes that hold a value. It adds three features: a value used while the node is
 * disabled, an import-transferable flag, and a mandatory flag driven by a validator rule.
 * buildDependencies() compiles the value-on-disable expression, looks up the mandatory rule, and
 * registers this node as a dependent of both. sourceChanged() can then react when either changes.
 * The mandatory flag is stored on the node's FlaggedValueElement container. innerInitialize() and
 * innerRecalculate() keep that flag in step with the rule, and create a container only when the
 * node must become mandatory.
 */
package com.calbetra.model.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.data.DataElement;
import com.calbetra.data.GroupException;
import com.calbetra.data.Context;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.data.Document;
import com.calbetra.data.ContextKey;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ContainerException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.validation.Validator;
import com.calbetra.model.validation.jaxb.MandatoryRule;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Base class for value nodes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractValueNodeType", propOrder =
        {
            "m_valueOnDisableAttr",
            "m_importTransferableAttr"
        })
public abstract class AbstractValueNode
        extends AbstractContentNode
        implements ModelInstance {

    // Used when neither the XML attribute nor a prototype supplies a value.
    protected static final boolean DEFAULT_IS_IMPORT_TRANSFERABLE = true;
    // A Boolean, so it is compared both with equals() against the rule's result and, after
    // unboxing, with !=.
    protected static final Boolean DEFAULT_IS_MANDATORY = false;

    @XmlElement(name = "importTransferable", required = false)
    protected Boolean m_importTransferableAttr;
    @XmlTransient
    protected boolean m_importTransferable;

    @XmlElement(name = "valueOnDisable", required = false)
    protected String m_valueOnDisableAttr;
    @XmlTransient
    protected IExpression m_valueOnDisable;

    // Looked up by node id from the build context's validator. Null means the node is never
    // mandatory.
    @XmlTransient
    protected MandatoryRule m_mandatoryRule;

    {
        // Sets the default at construction. buildDependencies() may later override it from the
        // attribute or a prototype.
        m_importTransferable = DEFAULT_IS_IMPORT_TRANSFERABLE;
    }

    @Override
    public void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser) {

        // The superclass is built first, and only then are this class's expressions compiled.
        super.buildDependencies(buildContext, model, parser);

        m_valueOnDisable = ExpressionCompiler.compileExpressionChecked(model, parser, m_valueOnDisableAttr, true);
        if (m_valueOnDisable != null) {
            // Registering as a dependent makes changes to the expression arrive in
            // sourceChanged().
            m_valueOnDisable.addDependent(this);
        }

        if (m_importTransferableAttr != null) {
            m_importTransferable = m_importTransferableAttr;
        } else {
            // Without an explicit attribute, the flag is inherited from a prototype registered for
            // this node type. If there is none, the default stays.
            AbstractValueNode prototype = model.getPrototype(this, AbstractValueNode.class);
            if (prototype != null) {
                m_importTransferable = prototype.m_importTransferable;
            }
        }

        Validator validationRules = buildContext.getValidator();
        if (validationRules != null) {
            m_mandatoryRule = validationRules.getMandatoryRule(m_id);
            if (m_mandatoryRule != null) {
                // This registration is what routes rule changes to the m_mandatoryRule branch of
                // sourceChanged().
                m_mandatoryRule.addDependent(this);
            }
        }
    }

    @Override
    public boolean isImportTransferable(Document document, Context context)
            throws GroupException {
        return m_importTransferable;
    }

    @Override
    public FlaggedValueElement getValueContainer(Document document, Context context)
            throws ContainerException, GroupException {

        // Any container that is not a FlaggedValueElement, and any other runtime failure, is
        // logged and rethrown as a ContainerException.
        try {
            return (FlaggedValueElement) getContainer(document, context);
        } catch (ClassCastException e) {
            getLogger().error("Unsupported value container: {} for {}", new Object[] {context, getId(), e});
            throw new ContainerException(e);
        } catch (RuntimeException e) {
            getLogger().error("Unexpected exception: {} for {}", new Object[] {context, getId(), e});
            throw new ContainerException(e);
        }
    }

    /**
     * Returns a property of this node.
     *
     * Properties name can be:
     *
     * <ul>
     *   <li><code>calculated</code>: boolean property indicating if this node is calculated</li>
     *   <li><code>mandatory</code>: boolean property indicating if this node is mandatory</li>
     *   <li><code>overridable</code>: boolean property indicating if this node can be overridden</li>
     *   <li><code>overridden</code>: boolean property indicating if this node has been overridden</li>
     *   <li><code>importedValue</code>: the imported value for this node</li>
     *   <li>Others properties name refer to node configuration properties</li>
     * </ul>
     *
     * @param document the document
     * @param context  the context level
     * @param name     the property name
     * @return The node configuration property value.
     */
    @Override
    public Object getProperty(Document document,
                              Context context,
                              String name)
            throws GroupException {

        // Node-state names are answered here. Every other name goes to the superclass.
        if ("calculated".equals(name)) {
            return isCalculated(document, context) ? Boolean.TRUE : Boolean.FALSE;
        } else if ("mandatory".equals(name)) {
            return isMandatory(document, context) ? Boolean.TRUE : Boolean.FALSE;
        } else if ("overridable".equals(name)) {
            return isOverridable(document, context) ? Boolean.TRUE : Boolean.FALSE;
        } else if ("overridden".equals(name)) {
            return isOverridden(document, context) ? Boolean.TRUE : Boolean.FALSE;
        } else if ("importedValue".equals(name)) {
            return getImportedValue(document, context);
        } else {
            return super.getProperty(document, context, name);
        }
    }

    @Override
    protected DataElement createContainer(Group group) {
        // Creates the element under this node's id, with the type from getValueContainerType().
        return group.createElement(getId(), getValueContainerType());
    }

    @Override
    protected boolean checkContainerType(DataElement container) {
        // The type is compared only for value containers. A null, list or map container always
        // passes.
        if (container != null && container.isValueElement()) {
            return container.getType() == getValueContainerType();
        } else {
            return true;
        }
    }

    protected boolean hasAlternateValueOnDisable() {
        return m_valueOnDisable != null;
    }

    // Callers must check hasAlternateValueOnDisable() first, because m_valueOnDisable is null when
    // no expression was configured.
    protected Object getValueOnDisable(Document document, Context context) {
        return m_valueOnDisable.evaluate(document, context);
    }

    protected Object getValueOnDisable(FlaggedValueElement container) {

        Group group = container.getGroup();
        // Evaluates the expression against the document and context of the group that owns the
        // container.
        return getValueOnDisable(group.getDocument(), group.getContext());
    }

    @Override
    protected ChangeEvent innerInitialize(Document document, Context context) {

        ChangeEvent event = super.innerInitialize(document, context);

        FlaggedValueElement container = null;

        // A container is created only when the rule reports true, so nodes that are not mandatory
        // get no container just to hold false.
        if (m_mandatoryRule != null && !DEFAULT_IS_MANDATORY.equals(m_mandatoryRule.isBroken(document, context))) {

            try {
                if (container == null) {
                    container = (FlaggedValueElement) getOrCreateContainer(document, context);
                }

                // The rule is evaluated a second time here, and the flag is stored from that
                // result.
                container.setMandatory(m_mandatoryRule.isBroken(document, context));

                if (event == null) {
                    // An event is created when the super call returned none, so the newly set flag
                    // is reported.
                    event = new ChangeEvent();
                }

            } catch (GroupException e) {
                getLogger().error("#innerInitialize: mandatory initialization error", e);
            }
        }
        return event;
    }

    @Override
    protected ChangeEvent innerRecalculate(Document document, Context context) {

        ChangeEvent event = super.innerRecalculate(document, context);

        FlaggedValueElement container = null;

        if (m_mandatoryRule != null) {

            try {

                // When the rule is false, only an existing container is fetched. It may be null,
                // in which case there is nothing to update.
                boolean mandatory = m_mandatoryRule.isBroken(document, context);
                if (container == null) {
                    container = (FlaggedValueElement)
                            (mandatory != DEFAULT_IS_MANDATORY ? getOrCreateContainer(document, context) : getContainer(
                            document,
                            context));
                }

                if (container != null) {
                    // A true result from updateMandatory(mandatory) counts as a change. An event is
                    // created for it only when the super call returned none.
                    if (container.updateMandatory(mandatory) && event == null) {
                        event = new ChangeEvent();
                    }
                }

            } catch (GroupException e) {
                getLogger().error("#innerRecalculate: mandatory recalculation error", e);
            }
        }
        return event;
    }

    @Override
    public void sourceChanged(ChangeSource source, Document document, Context context, ChangeEvent changeEvent) {

        super.sourceChanged(source, document, context, changeEvent);

        // A changed value-on-disable matters only while the node is disabled, because that is when
        // the value is in use.
        if (source == m_valueOnDisable) {

            try {

                if (!isEnabled(document, context)) {

                    // mark the document dirty
                    document.setDirty(true);

                    if (changeEvent != null) {
                        // Records this node's context and id in the event before the change is
                        // propagated.
                        changeEvent.add(new ContextKey(context, getId()));
                    }

                    propagate(document, context, changeEvent);
                }
            } catch (GroupException e) {
                getLogger().error("Error during update of value-on-disable: ", e);
            }

        } else if (source == m_mandatoryRule) {

            boolean mandatory = m_mandatoryRule.isBroken(document, context);

            try {

                // Unlike recalculation, this creates the container even when the rule is false.
                // Dirtying and propagation happen only if updateMandatory reports a change.
                FlaggedValueElement container = (FlaggedValueElement) getOrCreateContainer(document, context);
                if (container.updateMandatory(mandatory)) {

                    // mark the document dirty
                    document.setDirty(true);

                    if (changeEvent != null) {
                        changeEvent.add(new ContextKey(context, getId()));
                    }

                    propagate(document, context, changeEvent);
                }
            } catch (GroupException e) {
                getLogger().error("Error during update of mandatory condition: ", e);
            }
        }
    }

    /**
     * Checks if this node is mandatory, in the given context.
     *
     * @param document the document
     * @param context  The context level.
     * @return <ul>
     *         <li><code>true</code> if mandatory</li>
     *         <li><code>false</code> otherwise</li>
     *         </ul>
     */
    @Override
    public boolean isMandatory(Document document, Context context)
            throws GroupException {

        boolean mandatory = DEFAULT_IS_MANDATORY;

        // Without a rule, or with a context that is not sufficient, the result is false.
        if (m_mandatoryRule != null && sufficientContext(context)) {
            try {
                // With a container, the rule is evaluated in the container's group. Without one,
                // it is evaluated directly against the given document and context.
                FlaggedValueElement container = getValueContainer(document, context);
                if (container != null) {
                    mandatory = isMandatory(container);
                } else {
                    mandatory = m_mandatoryRule.isBroken(document, context);
                }
            } catch (ContainerException e) {
                // A container error is logged, and the method returns false.
                getLogger().error("Invalid container: {} for {}", new Object[] {context, getId(), e});
            }
        }

        return mandatory;
    }

    @Override
    public boolean isMandatory(FlaggedValueElement container) {

        boolean mandatory = DEFAULT_IS_MANDATORY;
        if (m_mandatoryRule != null) {

            try {
                // If evaluating the rule fails, the flag last stored on the container is used
                // instead.
                mandatory = m_mandatoryRule.isBroken(container.getGroup().getDocument(), container.getGroup().getContext());
            } catch (Exception e) {
                getLogger().error("#isMandatory: error", e);
                mandatory = container.isMandatory();
            }
        }

        return mandatory;
    }

    protected boolean hasMandatoryRule() {
        return m_mandatoryRule != null;
    }
}
