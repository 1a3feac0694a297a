/*
 * Gives the position of the current row within a referenced table. The parameter must be a model
 * reference whose target is an EntryModel. The table's own attribute is removed from the context
 * to address the table, and the full context is passed as the row to locate. Negative results and
 * every caught failure map to getNotFoundValue, which subclasses may override.
 */
package com.calbetra.expression;

import com.calbetra.data.Context;
import com.calbetra.data.GroupException;
import com.calbetra.data.Document;
import com.calbetra.model.ContainerException;
import com.calbetra.model.EntryModel;

import java.util.List;

public class FuncIndex extends AbstractFunction {

	public static final String FUNC_NAME = "index";
	
	public FuncIndex() {
		super();
	}

	@Override
	public String getFunctionName() {
		return FUNC_NAME;
	}

	@Override
	public void validateParameters(DefaultExpressionParser parser,
						List<IExpression> parameters) throws ParseError {
		if (parameters.size() != 1) {
			throw new ParseError(FUNC_NAME + ": incorrect param count (1 param " +
					"(a model reference to the table) expected)", 
					parser.currentInput(), parser.currentPosition());
		}
	}

	@Override
	public Object evaluate(Document doc, Context context) {
		long result = -1;
		IExpression param0 = getParameters()[0];
		try {
			IModelReference source = (IModelReference) param0;
			EntryModel table = (EntryModel) source.getTargetModel();
			// Removing the table's attribute gives the context of the table as a whole, while the
			// original context still identifies the row.
			Context tableContext = context.withoutAttribute(table.getId());
			try {
				result = table.indexOf(doc, tableContext, context);
				if (result < 0) {
					return getNotFoundValue();
				}
				return result;
			} catch (ContainerException ce) {
				getLogger().error("Error evaluating {}", describeExpression(), ce);
			} catch (GroupException ge) {
				getLogger().error("Error evaluating {}", describeExpression(), ge);
			}
			return getNotFoundValue();
		} catch (ClassCastException cce) {
			getLogger().error("Error evaluating {}: the parameter must be a reference to a table", 
					describeExpression(), cce);
			return getNotFoundValue();
		} catch (Exception e) {
			getLogger().error("#eval: error", e);
			return getNotFoundValue();
		}
	}

	/**
	 * Long -1, so a not-found result has the same Long type as a found index.
	 */
	protected Object getNotFoundValue() {
		return Long.valueOf(-1);
	}

	/**
	 * Renders this function call through appendTo for log messages.
	 */
	protected String describeExpression() {
		StringBuffer buffer = new StringBuffer();
		appendTo(buffer);
		return buffer.toString();
	}

	@Override
	public boolean isRowDependent() {
		return true;
	}
}
