/*
 * Chooses one of several branches by a zero-based Long selector for "switch(selector, branch0,
 * branch1, ...)", evaluating only the chosen branch.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncSwitch extends AbstractFunction {
	public static final String FUNC_NAME = "switch";

	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() < 2) {
			throw new ParseError("switch: incorrect param count (>= 2 expected)", parser.currentInput(),
				parser.currentPosition());
		}
	}


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public Object evaluate(Document data, Context context) {
		try {
			IExpression[] expressions = getParameters();
			Object selector = expressions[0].evaluate(data, context);
			// A null selector gives null, as do selectors of any other numeric type, such as
			// Integer or Double.
			if (!(selector instanceof Long)) {
				return null;
			}
			Long selectorLong = (Long) selector;
			// With four parameters there are three branches, so valid selectors are 0 to 2, and
			// selector 1 evaluates expressions[2].
			if(selectorLong < 0 || selectorLong > expressions.length - 2) {
				return null;
			}
			return expressions[(int) (selectorLong + 1)].evaluate(data, context);
		} catch (Exception ex) {
			getLogger().error("#eval: error", ex);
		}
		return null;
	}
}
