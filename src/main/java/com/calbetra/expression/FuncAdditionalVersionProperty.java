/*
 * Evaluates its one parameter, uses that value's string form as a property name for
 * ProfileRegistry.getProperty, and returns the result.
 */
package com.calbetra.expression;

import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

/**
 * This function returns the value of an additional version property. If the parameter is null,
 * null is returned.
 */
public class FuncAdditionalVersionProperty extends AbstractFunction {

    /**
     * Predefined name of the function.
     */
    public final static String FUNC_NAME = "additionalVersionProperty";

    @Override
    public void validateParameters(final DefaultExpressionParser parser, final List<IExpression> parameters)
            throws ParseError {
        // Exactly one parameter is required, matching the single index evaluate reads.
        if (parameters.size() != 1) {
            throw new ParseError(
                    this.getFunctionName()
                    + ": incorrect param count (1 params expected)",
                    parser.currentInput(), parser.currentPosition());
        }
    }

    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @Override
    public Object evaluate(final Document data, final Context inputCtx) {
        try {
            final Object o = this.getParameters()[0].evaluate(data, inputCtx);
            if (o == null) {
                // A null parameter value short-circuits to null without consulting the registry.
                return null;
            }

            // Any value type is accepted, so a number 5 is looked up under the name "5".
            return ProfileRegistry.getProperty(o.toString());
        }
        catch (final Exception e) {
            // Exceptions are logged and swallowed, giving null.
            this.getLogger().error("#eval: error in eval for context:{}", inputCtx, e);
            return null;
        }
    }

}
