/*
 * Constant for the null literal: evaluate yields null at any position and appendTo writes null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Operation for NULL value
 */
public class OpNull extends AbstractConstOperation 
{

  @Override
  public void appendTo(StringBuffer buf) 
  {
    buf.append("null");
  }

  @Override
  public Object evaluate(Document document, Context position) 
  {
    return null;
  }

}
