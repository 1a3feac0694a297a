/*
 * Declares parsing of expression, reference and context-operation strings, each able to throw
 * ParseError, plus source-setting and reset.
 */
package com.calbetra.expression;

public interface ExpressionParser
{
    IExpression parseExpression(String expression) throws ParseError;

    IModelReference parseReference(String expression) throws ParseError;

    ContextOperation parseContextOperation(String expression) throws ParseError;

    void setExpressionSource(String expressionString);

    void reset();

}
