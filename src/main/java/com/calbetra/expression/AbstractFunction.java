package com.calbetra.expression;

import com.calbetra.model.ModelConfiguration;

import java.util.List;

/**
 * Base class for all predefined functions.
 */
public abstract class AbstractFunction extends AbstractExpression implements IFunction 
{
    /**
     * All parameter expressions of this function.
     */
    private IExpression parameters[];

    /**
     * Renders as name(p0, p1, ...), e.g. "concat(a, b)". With no parameters the result is
     * "name()".
     */
    @Override
    public void appendTo(StringBuffer sb) 
    {
        sb.append(getFunctionName());
        sb.append("(");
        int pCount = getParameterCount();
        if (pCount > 0){
            IExpression p = getParameter(0);
            p.appendTo(sb);
            for (int i = 1; i < pCount; i++){
                sb.append(", ");
                p = getParameter(i);
                p.appendTo(sb);
            }
        }
        sb.append(")");
    }

    /**
     * Returns the name of this function.
     * @return name of this function
     */
    public abstract String getFunctionName();
    
    /**
     * Zero until initialize has set the parameter array.
     */
    public int getParameterCount() 
    {
        if (parameters != null){
            return parameters.length;
        }
        return 0;
    }

    /**
     * Null before initialize. After it, an index outside the range throws
     * ArrayIndexOutOfBoundsException.
     */
    public IExpression getParameter(int i) 
    {
        if (parameters != null) {
            return parameters[i];
        }
        return null;
    }

    /**
     * Validation runs first, so a ParseError leaves the previous parameter array in place. Later
     * changes to the list are not seen, because its elements are moved into a new array.
     */
    @Override
    public void initialize(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError 
    {
        validateParameters(parser, parameters);
        this.parameters = new IExpression[parameters.size()];
        this.parameters = parameters.toArray(this.parameters);
    }

    /**
     * Called by the parser implementation to validate all function parameters. Default does nothing but
     * should throw a {@link ParseError} when any validation fails.
     * @param parser reference to currently used parser for generating error messages that contain the formula position
     * @param parameters all function parameters
     * @throws ParseError thrown when the parameters do not fit to this function
     */
    public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError 
    {
    }

    /**
     * Returns all parameters of this function.
     * @return all parameters of this function
     */
    public IExpression [] getParameters() 
    {
        return parameters;
    }

    @Override
    public void bind(ModelConfiguration cfg) throws IllegalReferenceException 
    {
        bindSilently(cfg,false);
    }

    /**
     * Parameters are bound in order. The first exception stops the loop and leaves the later
     * parameters unbound.
     */
    @Override
    public void bindSilently(ModelConfiguration model, boolean silent)
            throws IllegalReferenceException 
    {
        IExpression ex[] = getParameters();
        for (IExpression e : ex){
            e.bindSilently(model, silent);
        }
    }

    /**
     * Each parameter is activated and then gets this function as its single dependent, so a
     * parameter must not also be used by another activated expression.
     */
    @Override
    public void activate() 
    {
        IExpression[] ex = getParameters();
        for (IExpression e : ex){
            e.activate();
            e.addDependent(this);
        }
    }

    
    @Override
    public void deactivate() 
    {
        IExpression[] ex = getParameters();
        for (IExpression e : ex){
            e.deactivate();
            e.removeDependent(this);
        }
    }

    @Override
    public boolean isConstant() 
    {
        IExpression[] ex = getParameters();
        for (IExpression e : ex){
            if (!e.isConstant()) return false;
        }
        return ex.length > 0;
    }

}
