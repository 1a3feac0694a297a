package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Context operation that navigates to a named node and resolves the target context of each input context.
 */
public class ContextNodeReference extends ChainedExpression {

    /**
     * Name of the node that shall be targeted using this attribute.
     */
    private String nodeName;

    /**
     * Target node definitions. Cached model entity reference.
     */
    private EntryModel targetNode;

    /**
     * Default constructor.
     * @param nodeName name of the node that will be targeted
     * @param attributeName name of the attribute of this operation
     */
    public ContextNodeReference(String nodeName, String attributeName)
    {
        setName(attributeName);
        this.nodeName = nodeName;
    }

    /**
     * Renders as "$" and the name, the all marker, then ", " and the parent chain when a parent
     * exists.
     */
    @Override
    public void appendTo(StringBuffer sb)
    {
        sb.append("$");
        sb.append(getName());
        this.appendAllMarker(sb);
        if (getParent() != null)
        {
            sb.append(", ");
            getParent().appendTo(sb);
        }
    }

    @Override
    public void bind(ModelConfiguration cfg) throws IllegalReferenceException
    {
        bindModel(cfg, false);
    }

    /**
     * The node looked up by node name is cached before the chained binding runs. The cast requires
     * that node to be an EntryModel; any other type throws ClassCastException.
     */
    @Override
    public void bindModel(ModelConfiguration cfg, boolean silent) throws IllegalReferenceException
    {
        targetNode = (EntryModel) cfg.getNode(getNodeName(), silent);
        super.bindModel(cfg, silent);
    }

    /**
     * Forward resolution yields exactly one context: the target context that the data state
     * records for the input context.
     */
    @Override
    public List<Context> forwardLocal(Document data, Context inputCtx)
    {
        final List<Context> newCtxs = new ArrayList<Context>();
        newCtxs.add(data.getContextState(inputCtx).getSourceContext());
        return newCtxs;
    }

    /**
     * Inverts forwardLocal. It strips this attribute from outCtx, lists every entry context under
     * that parent, and keeps those whose target context equals outCtx. Several inputs can map to
     * the same output.
     */
    @Override
    public List<Context> backwardLocal(Document data, Context outCtx)
    {
        final List<Context> inCtxs = new ArrayList<Context>();
        try
        {
            final Context parentCtx = outCtx.withoutAttribute(getAttributeName());
            final List<Context> allVarCtxs = getTargetNode().getEntryContexts(data, parentCtx);
            for (final Context deductedInCtx : allVarCtxs)
            {
                // check if deducted and out-Ctx result in same out-Ctx again
                if (outCtx.equals(data.getContextState(deductedInCtx).getSourceContext()))
                {
                    inCtxs.add(deductedInCtx);
                }
            }
        }
        catch (final GroupException e)
        {
            // On a GroupException the error is logged and the contexts collected so far are
            // returned.
            this.getLogger().error("#evalOwnTargetContexts: data:{} - context:{}", new Object[] { data, outCtx, e });
        }
        return inCtxs;
    }

    /**
     * Only the parent chain is activated. This node registers itself as no one's dependent.
     */
    @Override
    public void activate()
    {
        if (getParent() != null)
        {
            getParent().activate();
        }
    }

    @Override
    public void deactivate()
    {
        if (getParent() != null)
        {
            getParent().deactivate();
        }
    }

    /**
     * Returns a bound reference to the target node. Returns null if this reference is not bound yet.
     * @return model entity for the node name 
     */
    public EntryModel getTargetNode()
    {
        return targetNode;
    }

    /**
     * Returns the node name that is targeted by this node reference.
     * @return name of the target node
     */
    public String getNodeName()
    {
        return nodeName;
    }

    public EntryModel getNodeDefinition()
    {
        return getNode();
    }

    public String getAttributeName()
    {
        return getName();
    }

}
