/*
 * Chooses between two expressions by a condition: only the selected branch is evaluated, and its
 * value is returned. Any exception is logged and gives null.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncIf extends AbstractFunction {

	public static final String FUNC_NAME = "if";
	
	public FuncIf() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 3) {
			throw new ParseError("if: incorrect param count (condition, true-value, false-value expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		try {
			IExpression[] parameters = getParameters();
			Object condition = parameters[0].evaluate(doc, context);
			Object result;
			// Only Boolean.TRUE picks the second parameter; null, a string "true" or any other
			// value picks the third. E.g. if(null, 1, 2) gives 2.
			if (Boolean.TRUE.equals(condition)) {
				result = parameters[1].evaluate(doc, context);
			} else {
				result = parameters[2].evaluate(doc, context);
			}
			return result;
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return null;
		}
	}
}
