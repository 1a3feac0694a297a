/*
 * Forces a referenced container to be recalculated and then returns its fresh value, for
 * "recalculate(ref)".
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelInstance;

import java.util.List;

public class FuncRecalculate extends AbstractFunction {
	public static final String FUNC_NAME = "recalculate";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 1) {
			throw new ParseError("recalculate: incorrect param count (1 param (reference to container to recalculate) expected)", parser.currentInput(),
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
			// The parameter must be an OpReference; anything else throws ClassCastException, which
			// is logged below and gives null.
			OpReference ref = (OpReference) getParameters()[0];
			// Recalculation runs before the read, with INTERNAL update flags, so getValue sees the
			// updated value.
			ref.recalculateAndUpdate(data, context, null, ModelInstance.UpdateFlags.INTERNAL);
			return ref.getValue(data, context);
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
		}
		return null;
	}
}
