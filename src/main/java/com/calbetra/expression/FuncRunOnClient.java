/*
 * Exposes ProfileRegistry's run-on-client value to expressions as the parameterless function
 * "runOnClient()".
 */
package com.calbetra.expression;

import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

public class FuncRunOnClient extends AbstractFunction {
	public static final String FUNC_NAME = "runOnClient";


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> param) throws ParseError {
		// Any parameter is rejected at parse time, matching evaluate, which uses neither the
		// document nor the context.
		if (param.size() != 0) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (0 params expected)", parser.currentInput(),
				parser.currentPosition());
		}
	}


	/**
	 * Takes no parameters and returns ProfileRegistry.getRunOnClient() as is, reading it anew on every
	 * evaluation.
	 */
	@Override
	public Object evaluate(Document data, Context context) {
		return ProfileRegistry.getRunOnClient();
	}
}
