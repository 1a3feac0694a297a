/*
 * Turns a numeric zero into null and returns any other non-null number as given. Because the test
 * uses doubleValue, 0, 0L, 0.0 and -0.0 all count as zero. Exactly one parameter is accepted.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncZeroNull extends AbstractFunction {
	public final static String FUNC_NAME = "zeroNull";
	
	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if ((parameters.size() != 1))
			throw new ParseError(FUNC_NAME + ": incorrect param count (value expected)", parser.currentInput(), parser.currentPosition());
	}
	
	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}
	
	@Override
	public Object evaluate(Document document, Context context) {
		try {
			IExpression[] params = getParameters();
			Object value = params[0].evaluate(document, context);
			// Any non-zero value, 0.5 as well, is returned unchanged. A non-Number throws
			// ClassCastException, which is logged and yields null.
			if ((value == null) || (((Number) value).doubleValue() == 0))
				return null;
			// The original object is returned, so an Integer, Long or Double keeps its type.
			return value;
		}
		catch (Exception exc) {
			getLogger().error("#eval: error", exc);
			return null;
		}
	}
}
