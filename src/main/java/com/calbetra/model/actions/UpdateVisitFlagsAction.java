/*
 * Runs the visit-flag update of the main wizard on the current document. The includeImported
 * parameter holds expression text, which prepare compiles. execute evaluates it to get the boolean
 * passed to updateVisitFlags. The update happens only when the version descriptor is a Profile
 * with a MAIN wizard; otherwise a warning is logged and nothing changes. execute returns null in
 * every branch rather than a ModelActionResult.
 */
package com.calbetra.model.actions;

import com.calbetra.core.BuildContext;
import com.calbetra.core.Profile;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.action.AbstractModelAction;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ModelActionResult;
import com.calbetra.wizard.WizardDefinition;

import java.util.Locale;
import java.util.Map;

/**
 * wrapper for {@link WizardDefinition#updateVisitFlags(ModelConfiguration, Document, Context, ChangeEvent, boolean)}
 * 
 * 
 *
 */
public class UpdateVisitFlagsAction extends AbstractModelAction {
	public static final String PARAM_INCLUDE_IMPORTED = "includeImported";

	/**
	 * Raw expression text from the parameters; null when the parameter was not given.
	 */
	private String includeImported;

	/**
	 * Compiled in prepare; when it is null, isIncludeImported yields false.
	 */
	private IExpression includeImportedExpression;

	@Override
	public void applyParameters(Map<String, String> params) {
		super.applyParameters(params);
		if (params.containsKey(PARAM_INCLUDE_IMPORTED)) {
			this.includeImported = params.get(PARAM_INCLUDE_IMPORTED);
		}
	}

	@Override
	public void prepare(ModelConfiguration config, ExpressionParser parser) {
		super.prepare(config, parser);
		// Must run after applyParameters, since it compiles the text stored there.
		includeImportedExpression = ExpressionCompiler.compileExpression(config, parser, includeImported);
	}

	@Override
	public ModelActionResult execute(ModelConfiguration config, Document doc, Context context, ChangeEvent updates,
			Locale loc) throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		BuildContext buildContext = config.getVersionDescriptor();
		// Wizard definitions are obtained from a Profile, so any other descriptor type cannot run
		// this action.
		if (buildContext instanceof Profile) {
			WizardDefinition wizard = ((Profile) buildContext)
					.getWizardDefinition(WizardDefinition.MAIN);
			if (wizard != null) {
				// The include flag is computed at execution time in the same document and context
				// as the update.
				wizard.updateVisitFlags(config, doc, context, updates, this.isIncludeImported(doc, context));
			} else {
				getLogger().warn("No wizard with id '{}' found in {} => cannot run action '{}'",
						WizardDefinition.MAIN, buildContext, getName());
			}
		} else {
			// The message tells a missing descriptor apart from one of the wrong type.
			String msg = buildContext == null ? (": there is no version descriptor attached to model " + config)
					: (": " + buildContext + " is not an " + Profile.class.getName() + " => cannot run action '"
							+ getName() + "'");
			getLogger().warn(msg);
		}
		return null;
	}

	protected boolean isIncludeImported(Document doc, Context context) {
		if (includeImportedExpression != null) {
			// Only an exact Boolean.TRUE counts; false, null or a non-boolean result all mean
			// imported entries are excluded.
			return Boolean.TRUE.equals(includeImportedExpression.evaluate(doc, context));
		}
		// With no compiled expression, imported entries are excluded.
		return false;
	}

}
