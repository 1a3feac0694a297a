/*
 * Strict greater-than test over numbers, calendars and strings, picked by the type of the left
 * value; it returns a Boolean and logs an error instead of throwing when the types do not fit.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import java.util.Calendar;

/**
 * Test for bigger 
 */
public class OpGreater  extends AbstractBinaryOperation
{
  
  public final static String OPERATOR = ">";

  public OpGreater(IExpression left, IExpression right)  throws ParseError{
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
    // A null left side is never greater, and the right side is then not evaluated.
    if (leftObj == null) return Boolean.FALSE;
    
    Object rightObj = right.evaluate(document, position);
    // Reached only with a non-null left value, so a null right side yields true.
    if (rightObj == null) return (leftObj != null) ? Boolean.TRUE : Boolean.FALSE;
    
    try 
    {
      // The left type picks the comparison and the right value is cast to match; e.g. Long 3 >
      // Double 2.5 is true, while a non-Number right value raises ClassCastException, caught
      // below.
      if (leftObj instanceof Number) return (((Number) leftObj).doubleValue() > ((Number) rightObj).doubleValue()) ? Boolean.TRUE : Boolean.FALSE;
      // Calendar.after returns false for a non-Calendar argument instead of throwing.
      if (leftObj instanceof Calendar) return (((Calendar) leftObj).after(rightObj)) ? Boolean.TRUE : Boolean.FALSE;
      if (leftObj instanceof String) return (((String) leftObj).compareTo((String) rightObj) > 0) ? Boolean.TRUE : Boolean.FALSE;
    } catch (ClassCastException ex)
    {
      getLogger().error("Types not comparable (>): {}, {} in expression {}", new Object[] {leftObj.getClass().getName(), rightObj.getClass().getName(), this, ex});
      return Boolean.FALSE;
    }

    // Left values of any other type, such as Boolean, end here.
    getLogger().error("Types not comparable (>): {}, {} in expression {}", new Object[] {leftObj.getClass().getName(), rightObj.getClass().getName(), this});
    return Boolean.FALSE;  
  }
  
}
