/*
 * Short-circuit boolean OR of two subexpressions, written with the symbol "|".
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Or with two boolean expressions
 */
public class OpOr extends AbstractBinaryOperation
{
  
  public final static String OPERATOR = "|";

  public OpOr(IExpression left, IExpression right)  throws ParseError{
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
    // Only Boolean.TRUE on the left skips the right side; null or a non-boolean counts as false.
    if (Boolean.TRUE.equals(leftValue)) return Boolean.TRUE; 

    Object rightValue = right.evaluate(document, position);
    // Always a Boolean; e.g. null | true gives true and null | null gives false.
    return Boolean.TRUE.equals(rightValue); 
  }
}
