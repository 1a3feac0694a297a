/*
 * Parses a day.month.year literal once into a Calendar and returns that same Calendar from every
 * evaluation, printing it back in the same form.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Operation for a constant date value.
 * The string has to be something like 1.12.2007.
 */
public class OpDateConst  extends AbstractConstOperation 
{
  private Calendar date;

  public OpDateConst(String strDate)
  {
    super();
    // Splits on a literal dot; e.g. "1.12.2007" gives day 1, month 12, year 2007. Fewer than three
    // parts throws an index exception and non-digits a NumberFormatException.
    String[] parts = strDate.split("\\.");
    this.date = new GregorianCalendar();
    // Clearing zeroes every field, so the time of day is midnight rather than the current time.
    this.date.clear();
    this.date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
    // Calendar months count from zero, so 12 is stored as 11; appendTo adds the one back.
    this.date.set(Calendar.MONTH, Integer.parseInt(parts[1])-1);
    this.date.set(Calendar.YEAR, Integer.parseInt(parts[2]));
  }

  @Override
  public void appendTo(StringBuffer buf)
  {
    buf.append(this.date.get(Calendar.DAY_OF_MONTH));
    buf.append(".");
    buf.append(this.date.get(Calendar.MONTH)+1);
    buf.append(".");
    buf.append(this.date.get(Calendar.YEAR));
  }

  @Override
  public Object evaluate(Document document, Context position)
  {
    return date;
  }
}
