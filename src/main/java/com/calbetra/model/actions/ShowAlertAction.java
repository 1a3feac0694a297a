/*
 * Asks the view to show an alert defined on the version descriptor. The alertId comes from
 * applyParameters. prepare checks that the descriptor defines an alert with that id and logs an
 * error if it does not. execute wraps the id in a ShowAlertWithId inside a successful result. The
 * alert's existence is not checked again at that point.
 */
package com.calbetra.model.actions;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.action.AbstractModelAction;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ActionResult;
import com.calbetra.model.action.ModelActionResult;
import com.calbetra.model.adapter.response.ShowAlertWithId;

import java.util.Locale;
import java.util.Map;

/**
 * 
 * requires an alertId that maps to the id of one of the alerts defined at the
 * version descriptor of the configuration.
 * 
 * 
 */
public class ShowAlertAction extends AbstractModelAction {

	public static final String PARAM_ALERT_ID = "alertId";

	/**
	 * Key into the alert configurations of the version descriptor; null until set.
	 */
	private String alertId;

	protected void setAlertId(String alertId) {
		this.alertId = alertId;
	}

	@Override
	public void prepare(ModelConfiguration config, ExpressionParser parser) {
		super.prepare(config, parser);
		// check that there is an alert with the specified id defined.
		if (alertId != null) {
			// A missing alert is only logged: preparation continues, and execute will still send
			// the id.
			if (config.getVersionDescriptor().getAlertConfig(alertId) == null) {
				getLogger()
						.error("Action {} references alert id '{}' but no such alert can be found in version {}",
								this, alertId, config.getVersionDescriptor().getVersion());
			}
		}

	}

	@Override
	public ModelActionResult execute(ModelConfiguration config, Document doc, Context context, ChangeEvent updates,
			Locale loc) throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		// Stays null when no alertId was set, so the result reports success but carries no alert.
		ShowAlertWithId showAlert = null;
		if (alertId != null) {
			showAlert = new ShowAlertWithId(alertId);
		}
		// Success is reported in every case; this action has no failure path of its own.
		return new ModelActionResult(new ActionResult(true), showAlert);
	}

	@Override
	public void applyParameters(Map<String, String> params) {
		super.applyParameters(params);
		// If the key is absent, any earlier alertId is kept.
		if (params.containsKey(PARAM_ALERT_ID)) {
			this.setAlertId(params.get(PARAM_ALERT_ID));
		}
	}

	@Override
	public boolean supportsParameters(Map<String, String> params) {
		return checkMandatoryParams(params, PARAM_ALERT_ID);
	}

}
