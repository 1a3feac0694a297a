package com.calbetra.expression;

import java.util.List;

/**
 * Represents an expression function. Function parameters are expressions.
 *
 *
 */
public interface IFunction extends IExpression {

	/**
	 * Initializes the function from a parsed function parameter list.
	 * @param parser the parser currently constructing this function. Function
	 * 	may need access to the parser, e.g. if a parameter string must be evaluated.
	 * @param parameters the list of expressions which are parsed from the parameter list
	 * 	of this function.
	 * @throws ParseError if the parameter list does not represent a valid implementation
	 * 	of this function
	 * 
	 */
	void initialize(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError;
}
