/*
 * Maps one parameter, a build property name, to a value from BuildInfo: the version, the tax
 * period, the build number or the build time.
 */
package com.calbetra.expression;

import com.calbetra.build.BuildInfo;
import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncBuildInfo extends AbstractFunction {

    /**
     * Predefined name of the function.
     */
    public final static String FUNC_NAME = "buildInfo";

    @Override
    public void validateParameters(final DefaultExpressionParser parser, final List<IExpression> parameters)
            throws ParseError {
        // Exactly one parameter, the property name, is allowed.
        if (parameters.size() != 1) {
            throw new ParseError("buildInfo: exactly one parameter expected", parser.currentInput(),
                    parser.currentPosition());
        }
    }

    @Override
    public String getFunctionName() {
        return FUNC_NAME;
    }

    @Override
    public Object evaluate(final Document data, final Context inputCtx) {
        try {
            // String.valueOf turns a null result into the text null, which matches no name and so
            // ends in the unsupported branch.
            final String prop = String.valueOf(this.getParameters()[0].evaluate(data, inputCtx));
            // Names are compared case-sensitively, and only tax.period goes through the generic
            // property lookup.
            if("version".equals(prop))
                return BuildInfo.getVersion();
            else if("tax.period".equals(prop))
                return BuildInfo.getProperty("tax.period");
            else if("build.number".equals(prop))
                return BuildInfo.getBuildNumber();
            else if("build.time".equals(prop))
                return BuildInfo.getBuildTime();
            else
                throw new RuntimeException("Unsupported build property: " + prop);
        }
        catch (final Exception e) {
            // The unsupported-name exception thrown above is caught here too, so bad names are
            // logged and give null.
            this.getLogger().error("#eval: error in eval for context:{}", inputCtx, e);
            return null;
        }
    }

}
