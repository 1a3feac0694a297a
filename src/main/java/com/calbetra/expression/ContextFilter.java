package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Operation that fetches all context iterations for a given attribute and
 * filters it by a given condition.
 */
public class ContextFilter extends ChainedExpression {

    /**
     * Condition that the contexts of the attribute have to fulfill.
     */
    private IExpression condition;

    /**
     * Default constructor.
     * 
     * @param attributeDescription
     *            name of the attribute which is used to filter contexts
     * @param condition
     *            condition that return true for all contexts that shall be used
     */
    public ContextFilter(String attributeDescription, IExpression condition) {
        setName(attributeDescription);
        this.condition = condition;
    }

    /**
     * Renders as "+" and the name, the all marker, the condition in parentheses if there is one,
     * then ", " and the parent chain.
     */
    @Override
    public void appendTo(StringBuffer sb) {
        sb.append("+");
        sb.append(getName());
        appendAllMarker(sb);
        if (condition != null) {
            sb.append("(");
            condition.appendTo(sb);
            sb.append(")");
        }
        if (getParent() != null) {
            sb.append(", ");
            getParent().appendTo(sb);
        }
    }

    /**
     * Returns all contexts by evaluating the filter condition in context
     * expansion direction
     */
    @Override
    public List<Context> forwardLocal(Document data, Context inputCtx) {
        // Entry contexts are fetched with this operation's empty-on-disable and only-active flags,
        // then filtered by the condition.
        final ArrayList<Context> resultCtxs = new ArrayList<Context>();
        final EntryModel node = getNode();

        try {
            final List<Context> contexts = node.getEntryContexts(data, inputCtx,
                    isRespectEmptyOnDisable(), isOnlyActiveEntries());
            for (final Context ctx : contexts) {
                if (matchesCondition(data, ctx)) {
                    resultCtxs.add(ctx);
                }
            }
        } catch (final GroupException e) {
            // Only fetching the entry contexts can throw a GroupException, so in that case the
            // logged result is an empty list.
            getLogger().error("Invalid context {}", inputCtx, e);
        }
        return resultCtxs;
    }

    /**
     * Always exactly one result: outCtx minus this operation's attribute. The condition is not
     * checked again.
     */
    @Override
    public List<Context> backwardLocal(Document data, Context outCtx) {
        // Backward resolution removes the context attribute of this operation.
        final List<Context> backContexts = new ArrayList<Context>();
        backContexts.add(outCtx.withoutAttribute(getName()));
        return backContexts;
    }

    /**
     * Without a condition every context matches. Otherwise only Boolean.TRUE passes, so a null,
     * false or non-boolean result rejects the context.
     */
    private boolean matchesCondition(Document data, Context ctx) {
        if (condition == null) {
            return true;
        }
        return Boolean.TRUE.equals(condition.evaluate(data, ctx));
    }

    @Override
    public void bind(ModelConfiguration cfg)
            throws IllegalReferenceException {
        bindModel(cfg, false);
    }

    @Override
    public void bindModel(ModelConfiguration cfg, boolean silent)
            throws IllegalReferenceException {
        // The chained binding runs before the condition is bound.
        super.bindModel(cfg, silent);
        if (condition != null) {
            condition.bindSilently(cfg, silent);
        }
    }

    /**
     * The condition gets this filter as its single dependent, so a change in the condition
     * notifies the filter.
     */
    @Override
    public void activate() {
        super.activate();
        if (condition != null) {
            condition.activate();
            condition.addDependent(this);
        }
    }

    /**
     * Deactivates all involved expressions and dependencies so that no more
     * notifications occur.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        if (condition != null) {
            condition.deactivate();
            condition.removeDependent(this);
        }
    }

}
