/*
 * Computes the absolute value of its single parameter as a double, returning 0 for a missing value
 * and null for a non-numeric value or any exception.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

import java.util.List;

/**
 * Function that resolves the absolute value of a number.
 * abs(numberExpr)
 */
public class FuncAbs extends AbstractFunction {

    /**
     * Predefined name of the function.
     */
    public final static String FUNC_NAME = "abs";

    @Override
    public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters)
            throws ParseError {
        // Exactly one parameter is enforced at parse time, which evaluate relies on when reading
        // index 0.
        if (parameters.size() != 1) {
            throw new ParseError(
                    "abs: incorrect param count (1 param (the number whose absolute value to calculate) expected)",
                    parser.currentInput(), parser.currentPosition());
        }
    }

    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @Override
    public Object evaluate(Document data, Context inputCtx) {
        try {
            final Object o = getParameters()[0].evaluate(data, inputCtx);
            if (o == null) {
                // An undefined value counts as zero here, giving the integer 0 rather than a
                // double.
                return 0; // return 0 if no value defined
            }
            // convert the result to double.
            final Number n = NumberUtils.toNumber(o);
            if (n == null) {
                getLogger().error(
                        "Invalid parameter {} in function {}. The parameter must be a number",
                        o, getFunctionName());
                return null;
            }
            // Computed on the double value, so -3 and -3.0 both yield 3.0.
            return Math.abs(n.doubleValue());
        } catch (final Exception e) {
            getLogger().error("#eval: error in eval for data:{} and context:{}", data, inputCtx, e);
            return null;
        }
    }

}
