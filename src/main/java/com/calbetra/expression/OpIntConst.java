/*
 * Holds a fixed Long parsed from the literal text and returns it unchanged on every evaluation.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Operation for a constant integer value.
 */
public class OpIntConst extends AbstractConstOperation {

  private Long value;

  public OpIntConst(String strValue, boolean minus) throws ParseError {
    super();
    // The sign is applied after Long.parseLong, so minus with "5" gives -5; malformed or
    // out-of-range text throws NumberFormatException.
    long value = (minus) ? -Long.parseLong(strValue) : Long.parseLong(strValue);
    this.value = new Long(value );
  }

  @Override
  public void appendTo(StringBuffer buf) {
    buf.append(this.value.longValue());
  }

  @Override
  public Object evaluate(Document document, Context position) {
    return value;
  }

}
