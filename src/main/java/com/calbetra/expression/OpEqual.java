/*
 * Equality test that returns a Boolean and does not throw on null operands.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Test for equal 
 */
public class OpEqual  extends AbstractBinaryOperation
{
  
  public final static String OPERATOR = "==";

  public OpEqual(IExpression left, IExpression right)  throws ParseError{
    super(left, right);
  }
  
  @Override
  public String getOperatorSymbol() {
    return OPERATOR;
  }

  @Override
  public Object evaluate(Document document, Context position)
  {
    Object leftObj = left.evaluate(document, position);
    Object rightObj = right.evaluate(document, position);
    
    // Checks run in order: two nulls are equal, one null is unequal, two Numbers compare by double
    // value so Long 2 equals Double 2.0, equal classes use equals, and differing classes compare
    // toString text, e.g. Long 5 against String "5" is true.
    return (leftObj == null) 
      ? rightObj == null  
      : (rightObj == null) 
        ? false 
        : (leftObj instanceof Number) && (rightObj instanceof Number)
          ? ((Number) leftObj).doubleValue() == ((Number) rightObj).doubleValue() 
          : (leftObj.getClass() == rightObj.getClass())    
            ? leftObj.equals(rightObj)
            : leftObj.toString().equals(rightObj.toString());
  }
}
