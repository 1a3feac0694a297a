/*
 * Evaluates left < right and returns a Boolean. The left operand's type chooses the comparison:
 * number, Calendar or String. A right operand of a different type causes a ClassCastException,
 * which is logged and gives false. A null right gives false, and a null left with a non-null right
 * gives true, so null sorts before every value.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.Calendar;

/**
 * Expression operation a<b
 *
 */
public class OpSmaller extends AbstractBinaryOperation {

    public OpSmaller(IExpression a, IExpression b) throws ParseError {
        super(a, b);
    }

    public static final String OPERATOR = "<";

    @Override
    public String getOperatorSymbol() {
        return OPERATOR;
    }

    @Override
    public Object evaluate(Document values, Context targetCtx) {
        // The right operand is evaluated first, and the left one is skipped when the right is
        // null.
        Object rightOp = right.evaluate(values, targetCtx);
        if (rightOp == null) {            
            return Boolean.FALSE;
        }
        Object leftOp = left.evaluate(values, targetCtx);
        if (leftOp == null) {
            // rightOp is known to be non-null here, so this branch always yields TRUE.
            return (rightOp != null) ? Boolean.TRUE : Boolean.FALSE;
        }
        try {
	        if (leftOp instanceof Number) {
	            // Numbers are compared as doubles, e.g. Integer 3 and Long 5 give 3.0 < 5.0, which
	            // is TRUE.
	            return ((Number) leftOp).doubleValue() < ((Number) rightOp).doubleValue() ? Boolean.TRUE : Boolean.FALSE;
	        } else if (leftOp instanceof Calendar) {
	            // Calendar.before returns false when its argument is not a Calendar, so this
	            // branch does not throw.
	            return ((Calendar) leftOp).before(rightOp) ? Boolean.TRUE : Boolean.FALSE;
	        }
	        else if(leftOp instanceof String){
	        	// Compares by UTF-16 code units, e.g. "Z" < "a" is TRUE because uppercase letters
	        	// have lower codes.
	        	return ((String)leftOp).compareTo((String)rightOp) < 0 ? Boolean.TRUE : Boolean.FALSE;
	        }
	        else{
	        	// Any other left type, such as Boolean, is logged and the result is FALSE.
	        	this.getLogger().error("Types not comparable (<): {}, {} in expression {}", new Object[] { leftOp.getClass().getName(), rightOp.getClass().getName(), this});	
	        }
	        return Boolean.FALSE;
        }
        catch (ClassCastException ex) {
        	this.getLogger().error("Types not comparable (<): {}, {} in expression {}", new Object[] { leftOp.getClass().getName(), rightOp.getClass().getName(), this, ex });
        } 
        return Boolean.FALSE;
    }
}
