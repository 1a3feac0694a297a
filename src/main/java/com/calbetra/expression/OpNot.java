/*
 * Boolean negation in which null passes through as null; a non-Boolean operand is logged and also
 * yields null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Negate a boolean.
 */
public class OpNot extends AbstractUnaryOperation
{
  public final static String OPERATOR = "!";
  
  public OpNot(IExpression expression)  throws ParseError{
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
    // Unlike the binary boolean operators this keeps null apart from false, so !null is null, not
    // true.
    if (obj instanceof Boolean) return (Boolean.FALSE.equals(obj)) ? Boolean.TRUE : Boolean.FALSE; 
    getLogger().error("Type not boolean (!): {} in expression {}", obj.getClass().getName(), this);
    return null;
  }
}
