/*
 * Confirmation function that accepts every change without looking at the node, value, document or
 * context, and needs no parameters.
 */
package com.calbetra.model.extension.changehandlers;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.action.AlertResult;
import com.calbetra.model.extension.AbstractConfimationFunction;

import java.util.Map;

/**
 * A very simple implementation of {@link IConfirmationFunction} which always confirms the previous value.
 */
public class StandardConfimationFunction extends AbstractConfimationFunction {
	@Override
	public boolean checkParams(Map<String,String> params) {
		return true;
	}

	@Override
	public AlertResult confirm(ModelInstance node, Object value,Document document, Context context) {
		// Each call builds a result with the alert id from getAlertId and TRUE, so the
		// confirmation always passes.
		return new AlertResult(this.getAlertId(), Boolean.TRUE,null);
	}
}
