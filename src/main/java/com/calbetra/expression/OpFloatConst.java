/*
 * Holds a fixed Double parsed from the literal text and returns it on every evaluation.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

/**
 * Operation for a constant floating point value.
 */
public class OpFloatConst extends AbstractConstOperation {

  private Double value;

  public OpFloatConst(String strValue, boolean minus) throws ParseError {
    super();
    // The sign arrives separately through minus; Double.parseDouble throws NumberFormatException
    // on bad text rather than ParseError.
    double value = (minus) ? -Double.parseDouble(strValue) : Double.parseDouble(strValue);
    this.value = new Double(value);
  }

  @Override
  public void appendTo(StringBuffer buf) {
    // Prints with double formatting, so 3 reads back as 3.0.
    buf.append(this.value.doubleValue());
  }

  @Override
  public Object evaluate(Document document, Context position) {
    return value;
  }

}
