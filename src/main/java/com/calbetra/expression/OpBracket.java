/*
 * Wraps one subexpression so it prints inside parentheses; evaluation, binding, activation and the
 * constancy check are passed straight through to the wrapped expression.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelConfiguration;

/**
 * A "bracket" around another operation.
 */
public class OpBracket extends AbstractExpression 
{
  
  private IExpression expression;

  public OpBracket(IExpression expression) 
  {
    super();
    this.expression = expression;
  }

  @Override
  public void appendTo(StringBuffer buf)
  {
    buf.append("(");
    expression.appendTo(buf);
    buf.append(")");
  }

  @Override
  public Object evaluate(Document document, Context position)
  {
    return expression.evaluate(document, position);
  }

  @Override
  public void bind(ModelConfiguration modelConfiguration) throws IllegalReferenceException
  {
    // The plain bind is the non-silent form, passing false for silently.
    bindSilently(modelConfiguration, false);
  }

  @Override
  public void bindSilently(ModelConfiguration modelConfiguration, boolean silently)
      throws IllegalReferenceException
  {
    expression.bindSilently(modelConfiguration, silently);
  }

  @Override
  public void activate()
  {
    // Activates the inner expression first and then registers this bracket as its dependent so its
    // changes reach the bracket; deactivate undoes both steps in the same order.
    expression.activate();
    expression.addDependent(this);    
  }

  @Override
  public void deactivate()
  {
    expression.deactivate();
    expression.removeDependent(this);    
  }

  @Override
  public boolean isConstant() 
  {
    // A bracket is constant exactly when its content is.
    return expression.isConstant();
  }
}
