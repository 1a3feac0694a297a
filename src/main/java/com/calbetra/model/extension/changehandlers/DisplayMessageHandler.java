/*
 * Change handler that evaluates a configured expression against the changed element's document and
 * context and turns the result into an alert reference. The expression text comes from the alertId
 * parameter, is compiled against the node's model on first use and is then cached on the instance.
 */
package com.calbetra.model.extension.changehandlers;

import com.calbetra.event.ChangeEvent;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.extension.AbstractChangeFunction;

import java.util.Map;

/**
 * Produce a change event that displays a bit of text narrative.
 */
public class DisplayMessageHandler extends AbstractChangeFunction {
	/**
	 * The value of this parameter is an expression whose result is the message to display.
	 */
	public static final String KEY_ALERT_ID="alertId";
	/**
	 * Compiled form of the alertId parameter, kept for every later execution of this instance, so
	 * the model seen by the first successful call decides the compilation.
	 */
	private IExpression expression;
	
	@Override
	public boolean checkParams(Map<String,String> params) {
		return this.hasParam(params, KEY_ALERT_ID);
	}
	
	@Override
	public AlertReference execute(ModelInstance node, FlaggedValueElement element, ChangeEvent ce) {
		IExpression expr = this.getExpression(node.getModel());
		// When compilation gives null the field stays null, so each later call compiles again and
		// logs this error again.
		if (expr == null) {
			this.getLogger().error("value {} of param {} does not constitute a valid expression", this.getParam(KEY_ALERT_ID), KEY_ALERT_ID);
			return null;
		}
		Group grp = element.getGroup();
		Object res = expr.evaluate(grp.getDocument(), grp.getContext());
		// A null result means no alert; any other result is converted with toString, so an
		// expression yielding 42 gives the alert id "42".
		return (res == null) ? null : new AlertReference(res.toString());
	}

	protected IExpression getExpression( ModelConfiguration model ) {
		if ( this.expression == null ) {
			this.expression = this.createExpression(model, KEY_ALERT_ID);
		}
		return this.expression;
	}
	protected IExpression createExpression( ModelConfiguration model, String key ){
		return ExpressionCompiler.compileExpression( model, model.getExpressionScope().getParser(), this.getParam(key) );
	}
	
}
