/*
 * Answers whether the first parameter's value equals any of the following ones, compared with
 * DataUtils.isEqual. Parameters are evaluated left to right, and evaluation stops at the first
 * match. Exceptions are logged and give false.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.text.DataUtils;

import java.util.List;

public class FuncIn extends AbstractFunction {

	public static final String FUNC_NAME = "in";
	
	public FuncIn() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() < 2) {
			throw new ParseError("in: incorrect param count (at least 2 expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			IExpression[] parameters = getParameters();
			// Evaluated once and reused for every comparison. With x = 2, in(x, 1, 2) evaluates
			// both right sides and returns true on the second.
			Object leftSide = parameters[0].evaluate(doc, context);
			for (int i = 1; i < parameters.length; i++) {
				Object rightSide = parameters[i].evaluate(doc, context);
				if (DataUtils.isEqual(leftSide, rightSide)) {
					return true;
				}
			}
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return false;
	}
}
