package com.calbetra.model.jaxb;

import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.extension.IChangeFunction;

import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Node that embeds a change handler function.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changeHandlerCallFunctionType",
         propOrder =
         {
             "m_invokeAfterPropagationAttr"
         })
public class ChangeHandlerCallFunctionNode
        extends AbstractModelCallFunctionNode<IChangeFunction> {

    private static final boolean DEFAULT_INVOKE_AFTER_PROPAGATION = false;

    @XmlElement(name = "invokeAfterPropagation", type = Boolean.class, required = false)
    private Boolean m_invokeAfterPropagationAttr;
    @XmlTransient
    private boolean m_invokeAfterPropagation = DEFAULT_INVOKE_AFTER_PROPAGATION;

    // This build step takes Properties, not a BuildContext. The attribute is resolved before the
    // superclass build runs.
    @Override
    public void buildDependencies(Properties buildProperties,
                                  ModelConfiguration model,
                                  ExpressionParser parser) {

        if (m_invokeAfterPropagationAttr != null) {
            m_invokeAfterPropagation = m_invokeAfterPropagationAttr;
        }

        super.buildDependencies(buildProperties, model, parser);
    }

    /**
     * Invokes embedded change handler function.
     *
     * @param sourceInstance the instance on which the change has occurred.
     * @param changedValue   the value of the field that changed.
     * @param changeEvent    the <tt>ChangeEvent</tt> that has triggered the invocation
     * @return the alert reference returned by the function, or <code>null</code>.
     */
    public AlertReference invokeFunction(ModelInstance sourceInstance,
                                         FlaggedValueElement changedValue,
                                         ChangeEvent changeEvent) {

        // changedValue must be non-null. Its group supplies the document and context used for the
        // activity check.
        Group group = changedValue.getGroup();

        // A null result can mean the function is inactive, no function is configured, or the
        // function itself returned null.
        if (isFunctionActive(group.getDocument(), group.getContext())) {

            IChangeFunction function = getFunction();
            if (function != null) {
                return function.execute(sourceInstance, changedValue, changeEvent);
            }
        }
        return null;
    }

    /**
     * Indicates if the change handler should be invoked after propagation, or before any propagation.
     */
    public boolean mustInvokeAfterPropagation() {
        return m_invokeAfterPropagation;
    }
}
