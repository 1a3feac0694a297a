/*
 * Returns the larger of two numeric values through NumberUtils.max. A value that is not a Number
 * throws on the cast and, through the catch, yields null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.math.NumberUtils;

import java.util.List;

public class FuncMax extends AbstractFunction {

	public static final String FUNC_NAME = "max";
	
	public FuncMax() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 2) {
			throw new ParseError("max: incorrect param count (value1, value2 expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			IExpression[] parameters = getParameters();
			Object value1 = parameters[0].evaluate(doc, context);
			Object value2 = parameters[1].evaluate(doc, context);
			// Both parameters are always evaluated before they are compared.
			Number max = NumberUtils.max((Number) value1, (Number) value2);
			return max;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
