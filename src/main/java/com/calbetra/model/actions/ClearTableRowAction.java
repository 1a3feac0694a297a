/*
 * Empties the contents of one table entry without removing it. The table is looked up by id; each
 * value child is reset with the INTERNAL flag, and each nested table child is cleared with
 * clearAll, all in the given context. Exceptions propagate to the caller; otherwise the result is
 * success.
 */
package com.calbetra.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelNode;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.action.ModelActionResult;

public class ClearTableRowAction extends AbstractTableRowAction {

	@Override
	protected ModelActionResult doExecute(String tableId, ModelConfiguration config, Document doc, Context context,
			ChangeEvent updates) throws GroupException, ContextException, ConstraintsException {
		// tableId must name an EntryModel; a node of any other type makes this cast throw.
		EntryModel table = (EntryModel) config.getNode(tableId);
		for (ModelNode child : table.getChildren()) {
			if (child instanceof ModelInstance) {
				// The child is fetched again from the configuration by its id rather than being
				// cast directly.
				ModelInstance instance = (ModelInstance) config.getNode(child.getId());
				instance.resetValue(doc, context, updates, ModelInstance.UpdateFlags.INTERNAL);
			} else if (child instanceof EntryModel) {
				((EntryModel) child).clearAll(doc, context, updates);
			}
		}
		return new ModelActionResult(true);
	}

}
