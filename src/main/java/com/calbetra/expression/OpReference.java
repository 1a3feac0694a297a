/*
 * Evaluates a reference to a model node by name. The reference can be narrowed to other contexts
 * by a context operation, or read one property of the node, and it passes value reads, state
 * checks and updates on to that node. bind or bindSilently must run before use, because they look
 * up modelNode and bind the context operation. Each delegating method first maps the caller's
 * context through resolveContext and falls back to a default when no single context or value node
 * is found. activate and deactivate register and remove this expression as a dependent, so that
 * change events arrive in sourceChanged.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContainerException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.ModelNode;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.action.AlertResult;
import com.calbetra.model.constraints.ValueConstraints;

import java.util.ArrayList;
import java.util.List;

/**
 * Expression model
 *
 */
public class OpReference extends AbstractExpression implements IModelReference {
    /**
     * Name used to look up the node during binding and printed by appendTo.
     */
    private String nodeName;
    /**
     * Optional: when null, the reference works in the caller's own context and no mapping is done.
     */
    private ContextOperation contextExpression;
    /**
     * Stays null until bindSilently succeeds.
     */
    private ModelNode modelNode;
    /**
     * When non-null, resolveValue reads this property through getProperty instead of the node's
     * own value.
     */
    private String propertyName;

    public OpReference(String name, ContextOperation contExpr, String propertyName) {
        this.nodeName = name;
        this.contextExpression = contExpr;
        this.propertyName = propertyName;
    }

    @Override
    public void appendTo(StringBuffer buf) {
        // Produces name{context}.property, e.g. name "amount", a context operation printing "x"
        // and property "sum" give "amount{x}.sum".
        buf.append(nodeName);
        if (contextExpression != null) {
            buf.append("{");
            contextExpression.appendTo(buf);
            buf.append("}");
        }
        if (propertyName != null) {
            buf.append(".");
            buf.append(propertyName);
        }
    }

    @Override
    public List<Object> evaluateAll(Document values, Context targetContext) {
        // Without a context operation this gives a one-element list; otherwise it gives one value
        // per resolved target, in resolver order, which may be an empty list.
        if (contextExpression == null) {
            List<Object> list = new ArrayList<Object>(1);
            list.add(resolveValue(values, targetContext));
            return list;
        } else {
            List<Context> targets = contextExpression.resolveTargets(values, targetContext);
            List<Object> result = new ArrayList<Object>(targets.size());
            for (Context ctx : targets) {
                result.add(resolveValue(values, ctx));
            }
            return result;
        }
    }

    @Override
    public List<Context> resolveContexts(Document values, Context targetContext) {
        // Without a context operation the caller's context is the only target.
        if (contextExpression == null) {
            List<Context> list = new ArrayList<Context>(1);
            list.add(targetContext);
            return list;
        } else {
            List<Context> targets = contextExpression.resolveTargets(values, targetContext);
            return targets;
        }
    }

    /**
     * @returns null if the target context is ambiguous, otherwise the target
     *          context
     */
    @Override
    public Context evaluateEntry(Document values, Context targetContext) {
        // Only an unambiguous result is returned: two or more targets and zero targets both give
        // null.
        List<Context> targets = resolveContexts(values, targetContext);
        if (targets.size() > 1) {
            return null;
        } else if (targets.size() == 1) {
            return targets.get(0);
        } else {
            return null;
        }
    }

    @Override
    public Object evaluate(Document values, Context targetContext) {
        // Unlike evaluateAll, more than one target is treated as ambiguous and yields null rather
        // than a list.
        if (contextExpression == null) {
            return resolveValue(values, targetContext);
        } else {
            List<Context> targets = contextExpression.resolveTargets(values, targetContext);
            if (targets.size() > 1) {
                return null; // target context is ambiguous
            } else if (targets.size() == 1) {
                return resolveValue(values, targets.get(0));
            } else {
                return null;
            }
        }
    }

    /**
     * Applies the same single-target rule as evaluate, but also logs an error when the target is
     * ambiguous; all the delegating getters and updaters go through it.
     */
    private Context resolveContext(Document values, Context targetCtx) {
        if (contextExpression == null)
            return targetCtx;
        List<Context> targets = contextExpression.resolveTargets(values, targetCtx);
        if (targets.size() > 1) {
            getLogger().error("Too many source contexts. targetContext:{}", targetCtx);
            return null;
        } else if (targets.size() == 1) {
            return targets.get(0);
        } else {
            return null;
        }
    }

    private Object resolveValue(Document values, Context targetCtx) {
        try {
            // With no property, the value node must be a ModelInstance; if getModelValueNode gives
            // null, execution falls through to the final return null.
            if (propertyName == null) {
                ModelInstance valueNode = getModelValueNode();
                if (valueNode != null) {
                    return valueNode.getValue(values, targetCtx);
                }
            } else {
                // a property of a container
                return modelNode.getProperty(values, targetCtx, propertyName);
            }
        } catch (GroupException e) {
            // A GroupException is logged and turned into null, so evaluation of the surrounding
            // expression continues.
            getLogger().error("Invalid context {}", targetCtx, e);
            return null;
        }
        return null;
    }

    @Override
    public void bind(ModelConfiguration config) throws IllegalReferenceException {
        // bind does not ask the configuration to log lookup errors; missing nodes still throw.
        bindSilently(config, false);
    }

    @Override
    public void bindSilently(ModelConfiguration config, boolean logErrors) throws IllegalReferenceException {
        // An unknown name raises IllegalReferenceException before the context operation is bound.
        modelNode = config.getNode(nodeName, logErrors);
        if (modelNode == null) {
            throw new IllegalReferenceException("Model node not found: " + nodeName);
        }
        if (contextExpression != null) {
            contextExpression.bindModel(config, logErrors);
        }
    }

    @Override
    public void activate() {
        // Registers this expression with the node and with the context operation, activating the
        // context operation first, so changes in either one reach sourceChanged.
        if (modelNode != null) {
            modelNode.addDependent(this);
        }
        if (contextExpression != null) {
            contextExpression.activate();
            contextExpression.addDependent(this);
        }
    }

    @Override
    public void deactivate() {
        if (modelNode != null) {
            modelNode.removeDependent(this);
        }
        if (contextExpression != null) {
            contextExpression.deactivate();
            contextExpression.removeDependent(this);
        }
    }

    @Override
    public void sourceChanged(ChangeSource source, Document values, Context targetContext, ChangeEvent event) {
        // With a context operation, one change is sent on once for each source context that
        // resolveSources finds; an empty list means no notification is sent.
        if (contextExpression == null) {
            super.sourceChanged(source, values, targetContext, event);
        } else {
            // changes in source may modify the target context
            List<Context> targets = contextExpression.resolveSources(values, targetContext);
            for (Context ctx : targets) {
                super.sourceChanged(source, values, ctx, event);
            }
        }

    }

    /**
     * Without a context operation this is always true; otherwise it is true when resolveSources
     * finds at least one context.
     */
    public boolean hasContexts(Document values, Context targetCtx) {
        if (contextExpression == null)
            return true;
        List<Context> targets = contextExpression.resolveSources(values, targetCtx);
        return targets.size() > 0;
    }

    @Override
    public ModelNode getTargetModel() {
        return this.modelNode;
    }

    /**
     * @return the nodeName
     */
    @Override
    public String getReferenceName() {
        return nodeName;
    }

    /**
     * Casting a null node gives null without logging, so an unbound reference quietly yields
     * defaults; a node that is not a ModelInstance is logged and also gives null.
     */
    public ModelInstance getModelValueNode() {
        try {
            return (ModelInstance) this.modelNode;
        } catch (ClassCastException ex) {
            getLogger().error("#getModelValueNode: error for:{}", modelNode.getId(), ex);
        }
        return null;
    }

    @Override
    public Object getImportedValue(Document values, Context targetCtx) throws GroupException {
        // Like the getters below: when there is no value node or no single resolved context, the
        // result is null here and false for most boolean checks.
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            return ctx != null ? vn.getImportedValue(values, ctx) : null;
        }
        return null;
    }

    @Override
    public Object getValue(Document values, Context targetCtx) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            return ctx != null ? vn.getValue(values, ctx) : null;
        }
        return null;
    }
    
    @Override
    public Object getRealValue(Document values, Context targetCtx) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            return ctx != null ? vn.getRealValue(values, ctx) : null;
        }
        return null;
    }

    @Override
    public boolean isCalculated(Document values, Context targetCtx) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            return ctx != null ? vn.isCalculated(values, ctx) : false;
        }
        return false;
    }

    @Override
    public boolean mustCalculate(Document values, Context targetCtx) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            return ctx != null ? vn.mustCalculate(values, ctx) : false;
        }
        return false;
    }

    @Override
    public boolean isEnabled(Document values, Context targetCtx) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            // Unlike the other checks, enabled defaults to true when the node or context can't be
            // resolved.
            return ctx != null ? vn.isEnabled(values, ctx) : true;
        }
        return true;
    }

    @Override
    public boolean isMandatory(Document values, Context targetCtx) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            return ctx != null ? vn.isMandatory(values, ctx) : false;
        }
        return false;
    }

    @Override
    public boolean isOverridable(Document values, Context targetCtx) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            return ctx != null ? vn.isOverridable(values, ctx) : false;
        }
        return false;
    }

    @Override
    public boolean isOverridden(Document values, Context targetCtx) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            return ctx != null ? vn.isOverridden(values, ctx) : false;
        }
        return false;
    }
    
    @Override
    public boolean hasContent(Document values, Context targetCtx) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            return ctx != null ? vn.hasContent(values, ctx) : false;
        }
        return false;
    }

    @Override
    public AlertReference updateValue(Document values, Context targetCtx, Object value, ChangeEvent event, UpdateFlags flags)
            throws GroupException, ContextException, ConstraintsException {
        // When the context can't be resolved, no update is made: an error is logged and null is
        // returned instead of an alert.
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(values, targetCtx);
            if (ctx != null) {
                return vn.updateValue(values, ctx, value, event, flags);
            } else {
                getLogger().error("Error updating value of '{}': context {} is not valid", nodeName, targetCtx);
            }
        }
        return null;
    }
    
    @Override
    public void recalculateAndUpdate(Document document, Context baseContext, ChangeEvent event, UpdateFlags flags) throws GroupException, ContextException, ConstraintsException {
        // Skips recalculation, with a logged error, when the context doesn't resolve to exactly
        // one target.
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(document, baseContext);
            if (ctx != null) {
                vn.recalculateAndUpdate(document, ctx, event, flags);
            } else {
                getLogger().error("Error updating value of '{}': context {} is not valid", nodeName, baseContext);
            }
        }
    }
    
    @Override
    public void resetValue(Document document, Context baseContext, ChangeEvent  event,  UpdateFlags flags) throws GroupException, ContextException, ConstraintsException {
        // Same resolution rule as updateValue; an unresolved context leaves the value untouched.
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(document, baseContext);
            if (ctx != null) {
                vn.resetValue(document, ctx, event, flags);
            } else {
                getLogger().error("Error reseting value of '{}': context {} is not valid", nodeName, baseContext);
            }
        }
    }

    @Override
    public ValueConstraints getConstraints(Document values, Context targetCtx) {
        // Here the caller's context is passed on directly, without going through the context
        // operation; getImportedMessageId and getWrongFormatMessageCode do the same.
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            return vn.getConstraints(values, targetCtx);
        }
        return null;
    }

    @Override
    public ValueConstraints getStaticConstraints() {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            return vn.getStaticConstraints();
        }
        return null;
    }

    @Override
    public String getImportedMessageId(Document values, Context targetCtx) throws ContainerException, GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            return vn.getImportedMessageId(values, targetCtx);
        }
        return null;
    }

    @Override
    public String getPostimportTransferActionId() {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            return vn.getPostimportTransferActionId();
        }
        return null;
    }

    @Override
    public boolean isConstant() {
        // Walks the chain of context operations through getParent and returns true as soon as any
        // one is enabled; with no context operation the result is false.
        ContextOperation op = this.contextExpression;
        while (op != null) {
            if (op.isEnabled()) {
                return true;
            }
            op = op.getParent();
        }
        return false;
    }

    @Override
    public String getWrongFormatMessageCode(Document document, Context baseContext) throws GroupException {
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            return vn.getWrongFormatMessageCode(document, baseContext);
        }
        return null;
    }

    @Override
    public boolean isFocusRequired(Document values, Context targetContext) throws GroupException {
        ModelInstance vn = getModelValueNode();
        // The short-circuit means the node's isFocusRequired is called only when a context
        // resolved.
        Boolean fr = false;
        if (vn != null) {
            Context ctx = resolveContext(values, targetContext);
            fr = ctx != null && vn.isFocusRequired(values, ctx);
        }
        return fr;
    }

    @Override
    public AlertResult confirmUpdate(Document document, Context baseContext, Object value)
            throws GroupException, ContextException, ConstraintsException {
        // When the context can't be resolved, an error is logged and null is returned, so there is
        // no confirmation result.
        ModelInstance vn = getModelValueNode();
        if (vn != null) {
            Context ctx = resolveContext(document, baseContext);
            if (ctx != null) {
                return vn.confirmUpdate(document, ctx, value);
            } else {
            	getLogger().error("Error prevalidate value of '{}': context {} is not valid", nodeName, baseContext);
            }
        }
        return null;
    }
}
