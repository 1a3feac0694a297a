/*
 * Base class for actions that work on a single table named by its model id. applyParameters stores
 * the "table" parameter, and supportsParameters requires it. execute checks that the id is set and
 * then passes it, with the configuration, document, context and change event, to the subclass's
 * doExecute. The locale is not passed on.
 */
package com.calbetra.model.actions;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.action.AbstractModelAction;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ModelActionResult;

import java.util.Locale;
import java.util.Map;

public abstract class AbstractTableRowAction extends AbstractModelAction {

	/**
	 * Parameter key that applyParameters reads and supportsParameters requires.
	 */
	public static final String PARAM_TABLE_ID="table";

	/**
	 * Stays null until applyParameters or setTableId sets it; execute will not call doExecute
	 * while it is null.
	 */
	private String tableId=null;
	
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	@Override
	public ModelActionResult execute(ModelConfiguration config, Document doc, Context context, ChangeEvent updates,
			Locale loc) throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		// Without a target table there is nothing to act on, so this logs and returns a failed
		// result instead of throwing.
		if (tableId == null) {
			getLogger()
					.error("Execution of action {} failed because the model id of the target table is not set; please set parameter {} in {}. rowContext:{}",
							this, PARAM_TABLE_ID,
							config.getVersionDescriptor().getModelActionRegistry(),
							context);
			return new ModelActionResult(false);
		}
		return doExecute(tableId, config, doc, context, updates);
	}

	/**
	 * Subclass hook; execute has already made sure tableId is not null before calling it.
	 */
	protected abstract ModelActionResult doExecute(String tableId, ModelConfiguration config, Document doc, Context context,
			ChangeEvent updates) throws GroupException, ContextException, ConstraintsException;

	@Override
	public void applyParameters(Map<String, String> params) {
		super.applyParameters(params);
		// If the key is absent, any earlier value is kept.
		if (params.containsKey(PARAM_TABLE_ID)) {
			this.setTableId(params.get(PARAM_TABLE_ID));
		}
	}

	@Override
	public boolean supportsParameters(Map<String, String> params) {
		return checkMandatoryParams(params, PARAM_TABLE_ID);
	}


}
