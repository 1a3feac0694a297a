/*
 * Evaluates both operands at the same position and passes them to NumberUtils.divide; what a null
 * operand or a zero divisor yields is decided there.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

/**
 * Divides two numbers
 */
public class OpDivide  extends AbstractBinaryOperation
{
  /**
   * Written as the word div rather than a slash.
   */
  public final static String OPERATOR = "div";
  
  public OpDivide(IExpression left, IExpression right)  throws ParseError{
    super(left, right);
  }
  
  @Override
  public String getOperatorSymbol() {
    return OPERATOR;
  }

  @Override
  public Object evaluate(Document document, Context position)
  {
    return NumberUtils.divide( left.evaluate(document, position), right.evaluate(document, position));
  }
}
