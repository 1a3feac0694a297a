/*
 * Resolves a view action descriptor to return to the caller. It reads the viewActionId parameter
 * and looks it up in the view action registry of the version descriptor. A missing registry or an
 * unknown id is logged, and the result then still reports success but carries a null descriptor.
 */
package com.calbetra.model.actions;

import com.calbetra.action.ActionRegistry;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.action.AbstractModelAction;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ActionResult;
import com.calbetra.model.action.ModelActionResult;
import com.calbetra.model.adapter.response.IViewActionDescriptor;

import java.util.Locale;
import java.util.Map;

/**
 * <p>response-action that produces an {@link IViewActionDescriptor} as result by looking up the id provided with the parameter {@link ViewActionResponseModelAction#viewActionIdParam}
 * at the view action registry given by the version descriptor</p>
 * 
 *
 */
public class ViewActionResponseModelAction extends AbstractModelAction {

	@Override
	public boolean supportsParameters(Map<String, String> params) {
		// The viewActionId parameter is the only required one.
		return super.checkMandatoryParams(params, viewActionIdParam);
	}

	@Override
	public ModelActionResult execute(ModelConfiguration config, Document doc, Context context, ChangeEvent updates,
			Locale loc)
			throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		ActionRegistry<IViewActionDescriptor> registry = config.getVersionDescriptor().getViewActionRegistry();
		IViewActionDescriptor viewAction = null;
		// Without a registry the lookup is skipped and viewAction stays null.
		if (registry == null) {
			getLogger().error("No view action registry found for {}", config.getMajorVersion());
		} else {
			// The id is read through getParameter at execution time rather than from a field
			// filled by applyParameters.
			String viewActionId = getParameter(viewActionIdParam);
			viewAction = registry.getAction(viewActionId);
			if (viewAction == null) {
				getLogger().error("No view action found for id {} ({})", viewActionId, config.getMajorVersion());
			}
		}
		// Success is reported whether or not the lookup found a descriptor.
		return new ModelActionResult(new ActionResult(true), viewAction);
	}

	/**
	 * Parameter key; it is declared as an instance field rather than a static constant.
	 */
	protected final String viewActionIdParam = "viewActionId";

}
