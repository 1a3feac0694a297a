/*
 * Unary minus for Long and Double values; a null operand stays null, and any other type is logged
 * as an error and also gives null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Negate a number
 */
public class OpNegate  extends AbstractUnaryOperation
{
  public final static String OPERATOR = "-";

  public OpNegate(IExpression expression)  throws ParseError{
    super(expression);
  }
  
  @Override
  public String getOperatorPrefix() {
    return OPERATOR;
  }

  @Override
  public Object evaluate(Document document, Context position)
  {
    Object obj = operand.evaluate(document, position);
    if (obj == null) return null;
    // Only the exact wrapper types Long and Double are handled, so an Integer or other Number
    // falls through to the error; e.g. Long 4 becomes Long -4.
    if (obj instanceof Long) return new Long(-((Long) obj).longValue());
    if (obj instanceof Double) return new Double(-((Double) obj).doubleValue());
    
    getLogger().error("Type not negatable: {} in expression {}", obj.getClass().getName(), this);
    return null;
  }
}
