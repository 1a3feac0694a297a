package com.calbetra.expression;

import com.calbetra.model.ModelConfiguration;

/**
 * Abstract base class for all unary operations that have an operand, e.g. &quot;-Expr1&quot;.
 */
public abstract class AbstractUnaryOperation extends AbstractExpression 
{
    /**
     * Operand expression.
     */
    protected IExpression operand;
    
    /**
     * Initializes this op with the given expression as operand.
     * @param operandExpression all own evaluations go with this expression
     * @throws ParseError possibly thrown in derived classes if the operand is not compatible to this operation
     */
    public AbstractUnaryOperation(IExpression operandExpression) throws ParseError
    {
        operand = operandExpression;
    }


    /**
     * The prefix is appended with no space, e.g. "-" and "x" give "-x".
     */
    @Override
    public void appendTo(StringBuffer sb) 
    {
        sb.append(getOperatorPrefix());
        operand.appendTo(sb);
    }

    /**
     * Returns the exact prefix used by the concrete implementation for representing the operator sign in an 
     * expression string.
     * @return operator prefix string
     */
    public abstract String getOperatorPrefix();

    @Override
    public void bind(ModelConfiguration cfg) throws IllegalReferenceException 
    {
        bindSilently(cfg, false);
    }

    @Override
    public void bindSilently(ModelConfiguration model, boolean silent) throws IllegalReferenceException 
    {
        operand.bindSilently(model, silent);
    }

    /**
     * The operand is activated before this node registers as its dependent. The operand accepts
     * only one dependent.
     */
    @Override
    public void activate() 
    {
        operand.activate();
        operand.addDependent(this);
    }
    
    /**
     * Reverses activate: the operand is deactivated, then this node is detached from it.
     */
    @Override
    public void deactivate() 
    {
        operand.deactivate();
        operand.removeDependent(this);
    }

    /**
     * Constness is whatever the operand reports.
     */
    @Override
    public boolean isConstant() 
    {
        return operand.isConstant();
    }

}
