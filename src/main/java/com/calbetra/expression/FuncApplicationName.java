package com.calbetra.expression;

import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

/**
 * This function returns the application name.
 */
public class FuncApplicationName extends AbstractFunction {

    /**
     * Predefined name of the function.
     */
    public final static String FUNC_NAME = "applicationName";

    @Override
    public void validateParameters(final DefaultExpressionParser parser, final List<IExpression> parameters)
            throws ParseError {
        // Takes no arguments. Any argument is a parse error.
        if(parameters.size() != 0) {
            throw new ParseError(
                this.getFunctionName()
                    + ": no parameter expected",
                parser.currentInput(), parser.currentPosition());
        }
    }

    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @Override
    public Object evaluate(final Document data, final Context inputCtx) {
        // Ignores data and context. The result is the application name the profile registry holds.
        return ProfileRegistry.getApplicationName();
    }

}
