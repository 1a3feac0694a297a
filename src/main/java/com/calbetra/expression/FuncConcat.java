/*
 * Joins the string forms of two or more parameters in order, skipping null values, and turns each
 * literal backslash-n pair into a newline.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

/**
 * This function concatenates a list of string expressions.
 */
public class FuncConcat extends AbstractFunction {

	/**
	 * Predefined name of the function.
	 */
	public final static String FUNC_NAME = "concat";

    @Override
    public void validateParameters(DefaultExpressionParser parser,
            List<IExpression> parameters) throws ParseError 
    {
        // Fewer than two parameters is a parse error; there is no upper limit.
        if (parameters.size() < 2) {
            throw new ParseError(getFunctionName() + ": incorrect param count (>= 2 expected)", 
                    parser.currentInput(), parser.currentPosition());
        }
    }

	@Override
	public String getFunctionName() 
	{
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context inputCtx) 
	{
		try {
	        StringBuffer sb = new StringBuffer();
	        IExpression pp[] = getParameters();
	        for (IExpression expr : pp) {
	            Object o = expr.evaluate(data, inputCtx);
	            // Null values contribute nothing, so concat(null, "a") gives "a".
	            if(o != null){
	                String str = o.toString();
	                // The regex matches a backslash followed by n, so the text a\nb becomes a, a
	                // newline and b.
	                str = str.replaceAll("\\\\n", "\n");
	                if(str != null)                    
	                    sb.append(str);
	                else
	                    sb.append(o);
	            }
	            
	        }
	        
	        getLogger().debug("#eval: context:{} :\t {}",inputCtx, sb.toString());
	        
	        // All-null parameters give an empty string, not null.
	        return sb.toString();
		}
	    catch (Exception e){
            getLogger().error("#eval: error in eval for context:{}", inputCtx, e);
	        return null;
	    }
	}
}
