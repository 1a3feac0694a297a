/*
 * Zero-argument expression function that returns the version reported by
 * ProfileRegistry.getFkVersion.
 */
package com.calbetra.expression;

import com.calbetra.core.ProfileRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;

import java.util.List;

/**
 * Retrieves the version of the application
 *
 */
public class FuncFKVersion extends AbstractFunction {

	public static final String FUNC_NAME = "fkVersion";

	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 0) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (0 params expected)", parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public Object evaluate(Document data, Context context) {
		try {
			return ProfileRegistry.getFkVersion();
		} catch (Throwable t) {
			// Throwable is caught, so even errors raised during the registry call are logged and
			// replaced by the fixed text "xxxx" instead of failing the evaluation.
			getLogger().error("#eval: error", t);
			return "xxxx";
		}
	}
}
