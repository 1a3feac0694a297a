package com.calbetra.model.extension;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.action.AlertReference;
import com.calbetra.text.Configurable;

/**
 * A change handler: run when the value of the node it is declared on has changed. Change handlers
 * are named in model-changehandler-mappings.properties.
 */
public interface IChangeFunction extends Configurable, AdapterBase {

	/**
	 * @param node the node whose value changed
	 * @param element the container of the changed value, which tells its document and context
	 * @param ce collects the changes the handler makes
	 * @return an alert to show, or null
	 */
	AlertReference execute(ModelInstance node, FlaggedValueElement element, ChangeEvent ce);
}
