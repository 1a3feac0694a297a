package com.calbetra.expression;

import com.calbetra.model.ModelConfiguration;

/**
 * Abstract base class for all implementations of binary expressions.
 * Provides left and right operand expressions.
 * &quot;Expr1 op Expr2&quot;.
 */
public abstract class AbstractBinaryOperation extends AbstractExpression 
{

    /**
     * Left hand side operand or expression.
     */
    protected IExpression left;
    /**
     * Right hand side operand or expression.
     */    
    protected IExpression right;

    /**
     * Initializes this expression with the left and right operands.
     * @param leftOperand left operand
     * @param rightOperand right operand
     * @throws ParseError thrown in derived classes if the operation is not compatible with
     * one of the operand types
     */
    public AbstractBinaryOperation(IExpression leftOperand, IExpression rightOperand) throws ParseError 
    {
        left = leftOperand;
        right = rightOperand;
    }

    /**
     * Renders as left, space, operator symbol, space, right, e.g. "a + b". No parentheses are
     * added around the operands.
     */
    @Override
    public void appendTo(StringBuffer sb) 
    {
        left.appendTo(sb);
        sb.append(" ");
        sb.append(getOperatorSymbol());
        sb.append(" ");
        right.appendTo(sb);
    }


    /**
     * @return the symbol used to take this binary operation in an expression string, e.g. + for addition.
     */
    public abstract String getOperatorSymbol();

    @Override
    public void bind(ModelConfiguration cfg) throws IllegalReferenceException 
    {
        bindSilently(cfg, false);
    }

    /**
     * The left operand is bound before the right, so an exception from the left leaves the right
     * unbound.
     */
    @Override
    public void bindSilently(ModelConfiguration model, boolean silent) throws IllegalReferenceException 
    {
        left.bindSilently(model, silent);
        right.bindSilently(model, silent);
    }

    /**
     * Operands are activated before this node registers as their dependent. An expression accepts
     * only one dependent, so an operand shared with another activated expression makes this throw.
     */
    @Override
    public void activate() 
    {
        left.activate();
        right.activate();
        left.addDependent(this);
        right.addDependent(this);
    }
    
    /**
     * Mirrors activate: both operands are deactivated, then this node is detached as their
     * dependent.
     */
    @Override
    public void deactivate() 
    {
        left.deactivate();
        right.deactivate();
        left.removeDependent(this);
        right.removeDependent(this);        
    }

    @Override
    public boolean isConstant() 
    {
        if (!left.isConstant()) return false;
        return right.isConstant();
    }

}
