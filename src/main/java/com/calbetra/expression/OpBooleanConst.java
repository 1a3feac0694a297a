/*
 * Holds a fixed boolean that evaluate returns at any document and position, and prints it as the
 * literal true or false.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Operation for a constant boolean value.
 */
public class OpBooleanConst extends AbstractConstOperation  
{
  private Boolean value;

  public OpBooleanConst(boolean value)
  {
    super();
    // Maps the primitive onto the canonical Boolean.TRUE or Boolean.FALSE instance.
    this.value = (value) ? Boolean.TRUE : Boolean.FALSE;
  }

  @Override
  public void appendTo(StringBuffer buf)
  {
    if (Boolean.TRUE.equals(value))
    { 
      buf.append("true");
    }
    else
    {
      buf.append("false");
    }
  }

  @Override
  public Object evaluate(Document document, Context position)
  {
    return value;
  }

  
}
