/*
 * Evaluates left <= right and returns a Boolean, choosing the comparison by the left operand's
 * type: number, Calendar or String. A null left gives true without evaluating the right operand. A
 * null right after that gives false. Type mismatches that raise ClassCastException are logged and
 * give false.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.Calendar;

/**
 * Expression operation a<=b
 *
 */
public class OpSmallerEqual extends AbstractBinaryOperation {

    public OpSmallerEqual(IExpression a, IExpression b) throws ParseError {
        super(a,b);
    }

    public static final String OPERATOR = "<=";

    @Override
    public String getOperatorSymbol() {
        return OPERATOR;
    }

    @Override
    public Object evaluate(Document values, Context targetCtx) {
        // Unlike OpSmaller, the left operand is evaluated first.
        Object leftOp = left.evaluate(values, targetCtx);
        if (leftOp == null) {
            return Boolean.TRUE;
        }
        Object rightOp = right.evaluate(values, targetCtx);
        if (rightOp == null) {
            // leftOp is non-null at this point, so this always yields FALSE.
            return (leftOp == null) ? Boolean.TRUE : Boolean.FALSE;
        }
        try {
	        if (leftOp instanceof Number) {
	            // Numbers are compared as doubles, e.g. 5 and 5.0 are equal, so the result is
	            // TRUE.
	            return ((Number) leftOp).doubleValue() <= ((Number) rightOp).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
	        } else if (leftOp instanceof Calendar) {
	            // Equal times count as TRUE; a right operand that is not a Calendar makes after
	            // return false, so the result is TRUE.
	            return !((Calendar) leftOp).after(rightOp) ? Boolean.TRUE : Boolean.FALSE;
	        }
	        else if(leftOp instanceof String){
	        	// Equal strings give compareTo 0, which is TRUE.
	        	return ((String)leftOp).compareTo((String)rightOp) <= 0 ? Boolean.TRUE : Boolean.FALSE;
	        }
	        else{
	        	this.getLogger().error("Types not comparable (<=): {}, {} in expression {}", new Object[] { leftOp.getClass().getName(), rightOp.getClass().getName(), this });	
	        }
	        // Reached only after an unsupported left type has been logged; the result boxes to
	        // Boolean.FALSE.
	        return false;
        }
        catch (ClassCastException ex) {
        	this.getLogger().error("Types not comparable (<=): {}, {} in expression {}", new Object[] { leftOp.getClass().getName(), rightOp.getClass().getName(), this, ex });
        } 
        return Boolean.FALSE;
    }
}
