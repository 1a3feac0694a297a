/*
 * Writes the value of an expression into a model value node. applyParameters stores modelId and
 * the expression text, and prepare compiles the text. execute evaluates the compiled expression in
 * the given document and context and hands the result to the node's updateValue with the INTERNAL
 * flag. Calls must therefore run applyParameters, then prepare, then execute. Lookup, evaluation
 * and update errors are all caught and logged, giving a failed result.
 */
package com.calbetra.model.actions;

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
import com.calbetra.model.ModelInstance;
import com.calbetra.model.action.AbstractModelAction;
import com.calbetra.model.action.ActionExecutionException;
import com.calbetra.model.action.ModelActionResult;

import java.util.Locale;
import java.util.Map;

public class SetValueAction extends AbstractModelAction {

	public static final String PARAM_MODEL_ID = "modelId";
	public static final String PARAM_EXPRESSION = "expression";

	private String modelId = null;
	private String expression = null;

	/**
	 * Null until prepare has run; built from the expression text held at that time.
	 */
	protected IExpression compiledExpression;

	protected void setModelId(String modelId) {
		this.modelId = modelId;
	}

	@Override
	public ModelActionResult execute(ModelConfiguration config, Document doc, Context context, ChangeEvent updates,
			Locale loc) throws GroupException, ContextException, ConstraintsException, ActionExecutionException {
		boolean success = this.setValue(modelId, config, doc, context, updates);
		return new ModelActionResult(success);
	}

	@Override
	public void prepare(ModelConfiguration config, ExpressionParser parser) {
		super.prepare(config, parser);
		// Compiles whatever text the expression field holds now, so a later parameter change takes
		// effect only after another prepare.
		compiledExpression = ExpressionCompiler.compileExpression(config, parser, expression);
	}

	protected boolean setValue(String modelId, ModelConfiguration config, Document doc, Context context,
			ChangeEvent updates) {
		try {
			ModelInstance model = (ModelInstance) config.getNode(modelId);
			// The expression is evaluated in the same context that receives the update.
			model.updateValue(doc, context, compiledExpression.evaluate(doc, context), updates,
					ModelInstance.UpdateFlags.INTERNAL);
			return true;
		} catch (Exception e) {
			getLogger().error("#setValue: error", e);
			return false;
		}
	}

	@Override
	public void applyParameters(Map<String, String> params) {
		super.applyParameters(params);
		// Missing keys leave the existing values in place.
		if (params.containsKey(PARAM_MODEL_ID)) {
			modelId = params.get(PARAM_MODEL_ID);
		}
		if (params.containsKey(PARAM_EXPRESSION)) {
			expression = params.get(PARAM_EXPRESSION);
		}

	}

	@Override
	public boolean supportsParameters(Map<String, String> params) {
		// Both the model id and the expression are required.
		return super.checkMandatoryParams(params, PARAM_MODEL_ID, PARAM_EXPRESSION);
	}

}
