/*
 * Deletes the table row addressed by the given context. The table context is derived from the row
 * context, and both are passed to deleteRow. On success the result carries FORCE_CLOSE, or NONE if
 * forceClose was set to false. Any exception is logged and turned into a failed result.
 */
package com.calbetra.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.action.ActionResult;
import com.calbetra.model.action.ModelActionResult;
import com.calbetra.model.adapter.response.IViewAction;

import java.util.Map;

public class DeleteTableRowAction extends AbstractTableRowAction {

	public static final String PARAM_FORCE_CLOSE = "forceClose";

	/**
	 * Defaults to true; Boolean.parseBoolean gives false for any value other than "true"
	 * (case-insensitive).
	 */
	private boolean forceClose = true;

	@Override
	protected ModelActionResult doExecute(String tableId, ModelConfiguration config, Document doc, Context context,
			ChangeEvent updates) throws GroupException, ContextException, ConstraintsException {
		try {
			EntryModel table = (EntryModel) config.getNode(tableId);
			// Removes the attribute keyed by the table id from the row context, giving the
			// table-level context that deleteRow receives alongside the row context.
			Context tableContext = context.withoutAttribute(tableId);
			table.deleteRow(doc, tableContext, context, updates);
			// An empty view-action array means the result requests no view actions.
			return new ModelActionResult(new ActionResult(true, forceClose ? ActionResult.ResultCode.FORCE_CLOSE
					: ActionResult.ResultCode.NONE), new IViewAction[0]);
		} catch (Exception e) {
			getLogger().error("#doExecute: error for rowContext:{} and updates:{}", context, updates, e);
			return new ModelActionResult(false);
		}

	}

	/**
	 * Removes every row of the table by deleting index 0 once per row counted at the start. Each
	 * deletion shifts the next row down to index 0; with 3 rows, row 0 is deleted three times.
	 * Returns false on any Throwable, and rows deleted before the failure stay deleted.
	 */
	protected boolean deleteAllRows(EntryModel table, Document doc, Context tableContext, ChangeEvent updates) {
		try {
			int rowCount = table.size(doc, tableContext);
			for (int i = rowCount; i > 0; i--) {
				table.deleteRow(doc, tableContext, 0, updates);
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public void applyParameters(Map<String, String> params) {
		super.applyParameters(params);
		if (params.containsKey(PARAM_FORCE_CLOSE)) {
			forceClose = Boolean.parseBoolean(params.get(PARAM_FORCE_CLOSE));
		}
	}

}
