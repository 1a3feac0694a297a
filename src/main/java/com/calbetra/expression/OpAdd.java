/*
 * Evaluates both operands at the same position and passes the two results to NumberUtils.add,
 * which decides what mixed, missing or non-numeric values produce; the operator is written "+".
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

/**
 * Adds two numbers
 */
public class OpAdd extends AbstractBinaryOperation
{
  public final static String OPERATOR = "+";
  
  public OpAdd(IExpression left, IExpression right)  throws ParseError
  {
    super(left, right);
  }
  
  @Override
  public String getOperatorSymbol() {
    return OPERATOR;
  }

  @Override
  public Object evaluate(Document document, Context position)
  {
    // Both operands are always evaluated, left before right, before the sum is formed.
    return NumberUtils.add( left.evaluate(document, position), right.evaluate(document, position));
  }
}
