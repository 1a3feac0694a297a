/*
 * Evaluates left then right at the same position and returns whatever NumberUtils.multiply makes
 * of the pair, written with the "*" symbol.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

/**
 * Multiply two numbers.
 */
public class OpMultiply  extends AbstractBinaryOperation
{
  public final static String OPERATOR = "*";
  
  public OpMultiply(IExpression left, IExpression right)  throws ParseError{
    super(left, right);
  }
  
  @Override
  public String getOperatorSymbol() {
    return OPERATOR;
  }

  @Override
  public Object evaluate(Document document, Context position)
  {
    // No type checks here; null and mixed Long or Double operands reach NumberUtils unchanged.
    return NumberUtils.multiply( left.evaluate(document, position), right.evaluate(document, position));
  }
}
