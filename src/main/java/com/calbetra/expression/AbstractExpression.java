package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all model expressions that implements general functionality that can be used by many
 * expression types.
 */
public abstract class AbstractExpression implements IExpression 
{
    /**
     * Dependent expression which will be notified about changes in this expression.
     */
    protected Dependent dependent;

    /**
     * Falls back to the default Object text if appendTo throws, e.g. when an operand is null, so
     * the error does not leave toString.
     */
    @Override
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        try {
            appendTo(sb);
            return sb.toString();
        }catch (Throwable e){
            return super.toString();
        }
    }

    /**
     * By default an expression does not move to another context, so the input context is returned
     * unchanged.
     */
    @Override
    public Context evaluateEntry(Document data, Context inputCtx) 
    {
        return inputCtx;
    }

    /**
     * Default single-valued result: a one-element list holding evaluate's result, which may be
     * null.
     */
    @Override
    public List<Object> evaluateAll(Document data, Context inputCtx) 
    {
        List<Object> results = new ArrayList<Object>(1);
        results.add(evaluate(data, inputCtx));
        return results;
    }

    @Override
    public List<Context> resolveContexts(Document data, Context inputCtx) 
    {
        List<Context> results = new ArrayList<Context>(1);
        results.add(evaluateEntry(data, inputCtx));
        return results;
    }

    @Override
    public void sourceChanged(ChangeSource source, Document data, Context ctx, ChangeEvent ce) 
    {
        notifyChanged(data, ctx, ce);
    }

    /**
     * Notifies the assigned dependent about a change in this expression. Does not do anything, if there is no
     * dependent.
     * @param data data document
     * @param ctx context in which the change occurs
     * @param ce event that leads to possible dependency changes
     */
    protected void notifyChanged(Document data, Context ctx, ChangeEvent ce) 
    {
        if (dependent != null) {
            dependent.sourceChanged(this, data, ctx, ce);
        }
    }

    /**
     * Returns the assigned dependent for this expression.
     * @return the assigned dependent for this expression if any
     */
    protected Dependent getDependent(){
        return dependent;
    }

    /**
     * Only one dependent is allowed. A second registration throws IllegalArgumentException, even
     * for the same object, until removeDependent clears the first.
     */
    @Override
    public void addDependent(Dependent dep) 
    {
        if (dependent != null) {
            throw new IllegalArgumentException("Can handle only one dependent.");
        }
        dependent = dep;
    }

    /**
     * Ignored unless dep is the current dependent, so removing some other object leaves the
     * registration in place.
     */
    @Override
    public void removeDependent(Dependent dep) {
        if (dependent == dep) {
            dependent = null;
        }
    }

    /**
     * Row dependency comes from the dependent. Without one this is false.
     */
    @Override
    public boolean isRowDependent() 
    {
        return dependent != null && dependent.isRowDependent();
    }


}
