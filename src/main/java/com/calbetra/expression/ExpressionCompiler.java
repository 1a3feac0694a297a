package com.calbetra.expression;

import com.calbetra.model.ModelConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for compiling model expressions. 
 * Basically just a wrapper for parser implementations that has some more sophisticated error handling
 * built-in.
 */
public class ExpressionCompiler 
{
    
    /**
     * Used for logging compiler errors and warnings.
     */
    private static final Logger logger = LoggerFactory.getLogger(ExpressionCompiler.class);

    /**
     * Parses and binds an expression string with the given parser implementation and model configuration reference. 
     * If there are errors, absolutely no exceptions are thrown, but errors are logged. Use
     * {@link #compileExpressionOrDefault(ModelConfiguration, ExpressionParser, String, IExpression)}
     * if you want to specify an other default that needs to be distinguishable from the value null.
     * @param cfg version specific model configuration in which the expression string will be parsed and bound
     * @param parser parser implementation for working on the string expression
     * @param expression expression string
     * @return expression created from the given string if there are no errors, null else
     */
    public static IExpression compileExpression(ModelConfiguration cfg, ExpressionParser parser, 
            String expression)
    {
        // With null as the default, a null input string and a failed compile look the same to the
        // caller.
        return compileExpressionOrDefault(cfg, parser, expression, null);
    }
    
    /**
     * Like {@link #compileExpression(ModelConfiguration, ExpressionParser, String)} with optional activation
     * of the compiled expression.
     * @param cfg model configuration that will resolve references 
     * @param parser parser that will parse the expression
     * @param expression expression string to parse
     * @param activate if set to true, the new expression will be activated so that it can already be evaluated
     * @return IExpression object if the parsing succeeded, null otherwise
     */
    public static IExpression compileExpressionChecked(ModelConfiguration cfg, ExpressionParser parser, 
        String expression, boolean activate)
    {
        // Activation happens only after a successful parse and bind. A null result is returned as
        // it is.
        IExpression expr = compileExpressionOrDefault(cfg, parser, expression, null);
        if (expr != null && activate){
            expr.activate();
        }
        return expr;
    }

    /**
     * Like {@link #compileExpression(ModelConfiguration, ExpressionParser, String)} but with
     * customizable default expression (that will be returned if there are errors).
     * @param cfg used for resolving references
     * @param parser parser implementation that should be used for compiling
     * @param expression expression to compile
     * @param defaultOnError object that should be returned as expression if there are errors
     * @return expression created from the given string or defaultOnError if there are errors
     */
    public static IExpression compileExpressionOrDefault(ModelConfiguration cfg, 
            ExpressionParser parser, String expression, IExpression defaultOnError) 
    {
        // A null string yields null even when defaultOnError is set, and nothing is logged.
        if (expression == null){
            return null;
        }
        try {
            IExpression expr = parser.parseExpression(expression);
            // Binding resolves references against cfg. The expression is returned without being
            // activated.
            expr.bind(cfg);
            return expr;
        }catch (Exception e){
            // Any exception from parsing or binding, runtime ones included, is logged with the
            // expression text and replaced by defaultOnError.
            logger.error("Error compiling expression {}", expression, e);
            return defaultOnError;
        }
    }

    /**
     * Compiles a reference and optionally activates it.
     * @param cfg configuration in which the reference will be resolved
     * @param parser parser that will handle the reference parsing
     * @param refString reference string to parse
     * @param activate if set to true the new reference object is returned active
     * @return compiled reference or null if the parsing failed
     */
    public static IModelReference compileReferenceChecked(ModelConfiguration cfg, ExpressionParser parser, 
        String refString, boolean activate)
    {
        // compileReference already logs failures and returns null, so only a successfully bound
        // reference is activated.
        IModelReference ref = compileReference(cfg, parser, refString);
        if (ref != null && activate)
        {
            ref.activate();
        }
        return ref;
    }

    /**
     * Parses and binds an reference string with the given parser implementation and model
     *  configuration reference. 
     * If there are errors, absolutely no exceptions are thrown, but errors are logged.
     * @param cfg version specific model configuration in which the reference will be parsed and bound
     * @param parser parser implementation for working on the string expression
     * @param refString reference string
     * @return IModelReference created from the given string.
     */
    public static IModelReference compileReference(ModelConfiguration cfg, ExpressionParser parser, 
            String refString)
    {
        // A null input returns null without logging.
        if (refString == null){
            return null;
        }
        try {
            IModelReference ref = parser.parseReference(refString);
            ref.bind(cfg);
            return ref;
        }catch (Exception e){
            // Any exception from parsing or binding is logged with the reference text and turned
            // into null.
            logger.error("Error compiling reference {}", refString, e);
            return null;
        }
    }

    /**
     * Parses and binds an context operation string with the given parser implementation and model
     * configuration reference. 
     * If there are errors, absolutely no exceptions are thrown, but errors are logged.
     * @param cfg version specific model configuration in which the operation will be parsed and bound
     * @param parser parser implementation for working on the string expression
     * @param operationString operation string to parse
     * @return ContextOperation created from the given string.
     */
    public static ContextOperation compileContextOperation(ModelConfiguration cfg, 
            ExpressionParser parser, String operationString)
    {
        // With false passed, the checked variant logs and returns null for ParseError and
        // IllegalReferenceException. This catch therefore sees only other exceptions.
        try {
            return compileContextOperationChecked(cfg, parser, operationString, false);
        } catch (Exception pe){
            logger.error("Error compiling context operation {}", operationString, pe);
            return null;
        }
    }

    /**
     * Parses and binds an context operation string with the given parser implementation and model
     * configuration reference. 
     * @param cfg model configuration reference
     * @param parser parser implementation for working on the string expression
     * @param operationString string that shall be parsed
     * @param activate if set to true, parse and binding errors are thrown instead of only being logged
     * @throws ParseError thrown if the expression could not be parsed and activate is set
     * @throws IllegalReferenceException thrown if any binding errors occur and activate is set
     * @return bound and parsed context operation object
     */
    public static ContextOperation compileContextOperationChecked(ModelConfiguration cfg, 
            ExpressionParser parser, String operationString, boolean activate) 
    throws ParseError, IllegalReferenceException
    {
        // The activate flag only decides whether errors are rethrown. The operation itself is
        // never activated here.
        if (operationString == null){
            return null;
        }
        // Holds whichever of the two checked failures occurred, for the shared log line below.
        Exception thr = null;
        try {
            ContextOperation co = parser.parseContextOperation(operationString);
            co.bind(cfg);
            return co;
        } catch (ParseError pe){
            if (activate){
                throw pe;
            }
            thr = pe;
        } catch (IllegalReferenceException ir){
            if (activate){
                throw ir;
            }
            thr = ir;
        }
        // Reached only after a caught ParseError or IllegalReferenceException with activate false.
        // Other exceptions propagate to the caller.
        logger.error("Error compiling context operation {}", operationString, thr);
        return null;
    }

}
