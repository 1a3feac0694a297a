package com.calbetra.model.extension;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.IPrecallFunction;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.action.AlertResult;
import com.calbetra.text.Configurable;

/**
 * Asked before a new value is set whether the change is confirmed. Confirmation functions are
 * named in model-changehandler-mappings.properties.
 */
public interface IConfirmationFunction extends IPrecallFunction, Configurable, AdapterBase {

	/**
	 * @return the outcome under the function's alert id: TRUE to apply the value, FALSE to refuse
	 *         it; null when the function does not decide
	 */
	AlertResult confirm(ModelInstance node, Object value, Document document, Context context);
}
