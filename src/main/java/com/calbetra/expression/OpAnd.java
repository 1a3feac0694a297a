/*
 * Short-circuit boolean AND of two subexpressions, written with the symbol "&".
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * And operation for two boolean expressions.
 */
public class OpAnd  extends AbstractBinaryOperation
{
  
  public final static String OPERATOR = "&";

  public OpAnd(IExpression left, IExpression right)  throws ParseError{
    super(left, right);
  }
  
  @Override
  public String getOperatorSymbol() {
    return OPERATOR;
  }

  @Override
  public Object evaluate(Document document, Context position)
  {
    Object leftValue = left.evaluate(document, position);
    // Anything other than Boolean.TRUE, including null or a non-boolean value, counts as false,
    // and the right side is then not evaluated at all.
    if (!Boolean.TRUE.equals(leftValue)) return Boolean.FALSE; 

    Object rightValue = right.evaluate(document, position);
    // The result is always a Boolean; e.g. true & null gives false.
    return Boolean.TRUE.equals(rightValue); 
  }
}
