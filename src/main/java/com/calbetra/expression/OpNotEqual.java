/*
 * Inequality test that mirrors OpEqual branch for branch and returns the opposite Boolean.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Test for not equal 
 */
public class OpNotEqual  extends AbstractBinaryOperation
{
  public final static String OPERATOR = "!=";

  public OpNotEqual(IExpression left, IExpression right)  throws ParseError{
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
    
    // Two nulls give false, exactly one null gives true, two Numbers compare as doubles so Long 2
    // != Double 2.0 is false, equal classes use equals, and other pairs compare toString text,
    // e.g. Boolean true against String "true" gives false.
    return (leftObj == null) 
      ? rightObj != null 
        : (rightObj == null) 
          ? true
            : (leftObj instanceof Number) && (rightObj instanceof Number)
              ? (((Number) leftObj).doubleValue() != ((Number) rightObj).doubleValue()) 
                : (leftObj.getClass() == rightObj.getClass())
                  ? !leftObj.equals(rightObj)
                    : !leftObj.toString().equals(rightObj.toString());

  }
}
