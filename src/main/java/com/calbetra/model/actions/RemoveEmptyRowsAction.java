package com.calbetra.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.action.AbstractModelAction;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ModelActionResult;
import com.calbetra.text.ModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/*
 Deletes subtables where the mandatoryFields are empty and where the rowIsEmptyExpression evaluates to true...
 */
public class RemoveEmptyRowsAction extends AbstractModelAction {

	// Model Id of the target subtable
	private static final String tableIdParam = "tableId";

	// List of Ids (comma separated) of mandatory fields.
	// A row only counts as empty if all mandatory fields are empty.
	private static final String mandatoryFieldsParam = "mandatoryFields";
	
	// Expression in scope of the table, that indicates if it can be removed.
	private static final String rowIsEmptyExpressionParam = "rowIsEmptyExpression";

	
	@Override
	public ModelActionResult execute(ModelConfiguration config, Document doc, Context context, ChangeEvent updates,
			Locale loc) throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		EntryModel table = (EntryModel) config.getNode(getTableId());
		removeEmptyRows(config, table, doc, context, updates);
		return new ModelActionResult(true);
	}
	
	/**
	 * The row count is read once, and rows are visited from last to first so that a deletion never
	 * shifts a row still to be checked. For example, with rows 0-3 where 1 and 2 are empty,
	 * deleting 2 and then 1 leaves the old rows 0 and 3.
	 */
	private void removeEmptyRows(ModelConfiguration config, EntryModel table, Document doc, Context context, ChangeEvent updates)
			throws GroupException, IndexOutOfBoundsException, ContextException, ConstraintsException {

		int rowCount = table.size(doc, context);
		ArrayList<String>mandatoryFields = this.getMandatoryFields();
		IExpression rowIsEmptyExpression = this.createRowIsEmptyExpression(config);
		for (int i = rowCount-1; i >=0; i--) {
			Context subtableContext = table.getEntryContext(doc, context, i);
			// A row is removed only when both tests pass. A test whose parameter is not configured
			// counts as passed.
			if (this.mandatoryFieldsEmpty(config, doc, subtableContext, mandatoryFields) && matchesExpression(doc, subtableContext, rowIsEmptyExpression)) {
				// The row's values are cleared through updates before the row itself is removed.
				table.clearRow(doc, context, i, updates);
				table.deleteRow(doc, context, i, updates);
			}
		}
	}

	private boolean matchesExpression(Document doc, Context subtableContext, IExpression rowIsEmptyExpression) {
		boolean matches = true;
		if (rowIsEmptyExpression != null) {
			// A null or non-Boolean result counts as not empty, so the row is kept.
			matches = Boolean.TRUE.equals(rowIsEmptyExpression.evaluate(doc, subtableContext));
		}
		return matches;
	}

	private boolean mandatoryFieldsEmpty(ModelConfiguration config, Document doc, Context subtableContext,
			ArrayList<String> mandatoryFields) {
		boolean allNull = true;
		if (mandatoryFields != null) {
			for (String fieldId : mandatoryFields) {
				// Only a null value counts as empty. Any other value in one mandatory field keeps
				// the row.
				if (ModelHelper.getValue(config, doc, subtableContext, fieldId) != null) {
					allNull = false;
					break;
				}
			}
		}
		return allNull;
	}

	@Override
	public boolean supportsParameters(Map<String, String> params) {
		// need a table id as minimum
		if (!params.containsKey(tableIdParam)) {
			return false;
		}
		// apart from that, at least a mandatory field(s) or rowidentifier-exp needs to be defined (otherwise all table rows are deleted on execution)
		return params.containsKey(mandatoryFieldsParam) | params.containsKey(rowIsEmptyExpressionParam);
	}
	
	protected String getTableId() {
		return getParameter(tableIdParam);
	}
	
	protected ArrayList<String> getMandatoryFields() {
		String fieldIds = getParameter(mandatoryFieldsParam);
		if (fieldIds == null) {
			return null;
		}
		// Whitespace around commas is dropped, so "a , b,c" gives [a, b, c].
		String[] mandatoryFields = fieldIds.split("\\s*,\\s*");
		return new ArrayList<String>(Arrays.asList(mandatoryFields));
	}
	
	protected IExpression createRowIsEmptyExpression(ModelConfiguration config) {
		String rowIsEmpty = getParameter(rowIsEmptyExpressionParam);
		if (rowIsEmpty == null) {
			return null;
		}
		// The expression is compiled again on every execution, in the scope of the configuration's
		// expression parser.
		return ExpressionCompiler.compileExpressionChecked(config, config.getExpressionScope().getParser(), rowIsEmpty, true);
	}
	
}
