/*
 * Rounds its one numeric parameter up through NumberUtils.ceil, passing null through and turning
 * any failure into a logged null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

import java.util.List;

/**
 * Ceiling operation for numbers (always up).
 * ceil(number)
 */
public class FuncCeil extends AbstractFunction {

    /**
     * Predefined name of the function.
     */
    public final static String FUNC_NAME = "ceil";

    @Override
    public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters)
            throws ParseError {
        // Exactly one parameter is required, matching the index evaluate reads.
        if (parameters.size() != 1) {
            throw new ParseError("ceil: incorrect param count (1 param (the number to ceil) expected)", 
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
            Object o = getParameters()[0].evaluate(data, inputCtx);
            // A missing value stays missing rather than becoming zero.
            if (o == null) return null;
            
            // The cast expects an already numeric value; a string such as "2.5" throws
            // ClassCastException, which the catch below turns into null.
            return NumberUtils.ceil((Number) o);           
        } catch (Exception e){
            getLogger().error("#eval: error for context:{}", inputCtx, e);
            return null;
        }
    }

}
