package com.calbetra.expression;

import com.calbetra.model.ModelConfiguration;

/**
 * Base class for all operations that have a constant value that only depends on its internal operands and does
 * not need dependency or model management at all.
 */
public abstract class AbstractConstOperation extends AbstractExpression 
{

    /**
     * Bind method does not do anything since constants cannot have model dependencies.
     * @param cfg not used
     */
    @Override
    public void bind(ModelConfiguration cfg) 
    {
    }

    /**
     * There are no references to resolve, so this never throws, whatever silent is.
     */
    @Override
    public void bindSilently(ModelConfiguration model, boolean silent) throws IllegalReferenceException 
    {
    }

    /**
     * Activate does not do anything, constants do not have model dependencies.
     */
    @Override
    public void activate() 
    {
    }

    /**
     * There is nothing to undo, because activate registers no dependents.
     */
    @Override
    public void deactivate() 
    {
    }

    @Override
    public boolean isConstant() 
    {
        return true;
    }

}
