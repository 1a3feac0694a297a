/*
 * Adds up, as an int, the values that one model field takes across all overflow entry contexts of
 * its enclosing entry. The single parameter must be a model reference. Its target owner supplies
 * the field id and model configuration, and the owner's parent, an EntryModel, supplies the
 * contexts to read.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ExpressionOwner;
import com.calbetra.model.ModelConfiguration;

import java.util.List;

public class FuncOverflowSum extends AbstractFunction {
	public static final String FUNC_NAME = "overflowSum";


	@Override
	public void validateParameters(DefaultExpressionParser parser, List<IExpression> parameterList) throws ParseError {
		if (parameterList.size() != 1) {
			throw new ParseError("overflowSum: incorrect param count (1 expected)", parser.currentInput(),
				parser.currentPosition());
		}
	}


	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}


	@Override
	public Object evaluate(Document data, Context context) {
		IExpression expression = getParameter(0);

		int result = 0;
		try {
			// A failing cast, because the parameter is not a reference or the parent is not an
			// EntryModel, is caught below and gives null.
			ExpressionOwner expressionOwner = (ExpressionOwner) ((IModelReference) expression).getTargetModel();
			List<Context> overflowContexts = ((EntryModel) expressionOwner.getParent()).getOverflowEntryContexts(data, context);
			ModelConfiguration modelConfig = expressionOwner.getModel();
			for (Context contextToCount : overflowContexts) {
				Object countedValue = modelConfig.getValue(data, contextToCount, expressionOwner.getId());
				// Non-numeric and null values are skipped and fractions are truncated, so 2, 3.7
				// and "x" sum to 5. No contexts gives 0.
				if (countedValue != null && countedValue instanceof Number) {
					result += ((Number) countedValue).intValue();
				}
			}

			return result;
		} catch (Exception ex) {
			getLogger().error("#eval: error", ex);
			return null;
		}
	}
}
