/*
 * Subtracts the right operand's value from the left one's through NumberUtils.subtract. Both
 * operands are evaluated on every call, left first, and the subtraction itself deals with the
 * operand types.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

/**
 * Expression operation a-b
 *
 */
public class OpSubtract extends AbstractBinaryOperation {

    public OpSubtract(IExpression left, IExpression right) throws ParseError {
        super(left, right);
    }

    public static final String OPERATOR = "-";

    @Override
    public String getOperatorSymbol() {
        return OPERATOR;
    }

    @Override
    public Object evaluate(Document values, Context targetCtx) {
        return NumberUtils.subtract(left.evaluate(values, targetCtx), right.evaluate(values, targetCtx));
    }
}
