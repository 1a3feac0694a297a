/*
 * Greater-or-equal test over numbers, calendars and strings, picked by the left value's type; it
 * evaluates the right side first, returns a Boolean and logs instead of throwing on mismatched
 * types.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import java.util.Calendar;

/**
 * Test for bigger or equal.
 * 
 *  Note: the result is true if rightObj is null.
 */
public class OpGreaterEqual  extends AbstractBinaryOperation
{
  public final static String OPERATOR = ">=";

  public OpGreaterEqual(IExpression left, IExpression right)  throws ParseError{
    super(left, right);
  }
  
  @Override
  public String getOperatorSymbol() {
    return OPERATOR;
  }

  
  @Override
  public Object evaluate(Document document, Context position)
  {
    Object rightObj = right.evaluate(document, position);
    // A null right side means true without evaluating the left side, e.g. null >= null is true.
    if (rightObj == null) return Boolean.TRUE;

    Object leftObj = left.evaluate(document, position);
    // At this point rightObj is non-null, so a null left side gives false.
    if (leftObj == null) return (rightObj == null) ? Boolean.TRUE : Boolean.FALSE;
    
    try 
    {
      if (leftObj instanceof Number) 
        return (((Number) leftObj).doubleValue() >= ((Number) rightObj).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
          
      // Computed as not-before, so equal dates give true; Calendar.before returns false for a
      // non-Calendar argument, so such a right value yields true instead of an exception.
      if (leftObj instanceof Calendar) return (((Calendar) leftObj).before(rightObj)) ? Boolean.FALSE : Boolean.TRUE;
    
      // A non-String right value raises ClassCastException here, handled by the catch below.
      if (leftObj instanceof String) return  (((String) leftObj).compareTo((String) rightObj) >= 0) ? Boolean.TRUE : Boolean.FALSE;

    } catch (ClassCastException ex)
    {
      getLogger().error("Types not comparable (>=): {},{} in expression {}", new Object [] {leftObj.getClass().getName(), rightObj.getClass().getName(), this, ex});
      return Boolean.FALSE;
    }

    getLogger().error("Types not comparable (>=): {},{} in expression {}", new Object [] {leftObj.getClass().getName(), rightObj.getClass().getName(), this});
    return Boolean.FALSE;
  }

}
