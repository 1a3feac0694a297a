/*
 * Base for model actions that turns string parameters into behaviour: applyParameters sets up the
 * continue decision, and prepare compiles the "condition" and "validate" parameters into
 * expressions. isEnabled uses the compiled condition only after prepare has run; until then the
 * field is null and the superclass rule applies. readValue and writeValue give subclasses one
 * route to node values through ModelHelper. Subclasses still supply execute from IModelAction.
 */
package com.calbetra.model.action;

import com.calbetra.action.AbstractParameterizableAction;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.event.ChangeEvent;
import com.calbetra.text.ModelHelper;
import com.calbetra.message.template.Message;
import com.calbetra.message.template.MessageTemplate;
import com.calbetra.message.template.StaticMessage;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;

import java.util.Map;

public abstract class AbstractModelAction extends AbstractParameterizableAction implements IModelAction {

	public static final String PARAM_DECISION_CONTINUE = "decisionContinue";
	public static final String PARAM_DECISION_CONTINUE_IS_CUSTOM_ALERT = "decisionContinueIsAlert";
	public static final String PARAM_CONDITION = "condition";
	public static final String PARAM_VALIDATE = "validate";
	
	private MessageTemplate continueMessage;
	private String continueAlertId;
	private IExpression condition;
	private ActionValidation validation;
	
	@Override
	public void applyParameters(Map<String,String> parameters) {
		super.applyParameters(parameters);
		if (parameters.containsKey(PARAM_DECISION_CONTINUE)){
		  // Boolean.parseBoolean gives false for a missing flag or any text but "true" in any
		  // case. So only one of continueAlertId and continueMessage is ever set, and plain text
		  // becomes a yes/no message.
		  if (Boolean.parseBoolean(parameters.get(PARAM_DECISION_CONTINUE_IS_CUSTOM_ALERT))){
		    this.continueAlertId = parameters.get(PARAM_DECISION_CONTINUE); 
		  }else{
		    this.continueMessage = new StaticMessage(parameters.get(PARAM_DECISION_CONTINUE),MessageTemplate.ButtonSet.YES_NO); 
		  }
		}
	}

	@Override
	public MessageTemplate getContinueMessage(ModelConfiguration model, Document dc, Context context){
		return continueMessage;
	}

	@Override
	public String getContinueAlertId(ModelConfiguration model, Document dc, Context context){
    return continueAlertId;
  }

	/**
	 * Gives no prompt by default; subclasses may override this.
	 */
	@Override
	public Message getPromptMessage(ModelConfiguration model,  Context context) {
		return null;
	}

	@Override
	public void prepare(ModelConfiguration model, ExpressionParser parser) {
		super.prepare(model, parser);
		String validationExpression = getParameter(PARAM_VALIDATE);
		if (validationExpression != null) {
		  IExpression condition = null;
		  // A "validate" value of "true" in any case makes a validation with a null expression.
		  // Any other text, such as "x > 0", is compiled. In both cases the entries and result
		  // type stay null.
		  if (Boolean.parseBoolean(validationExpression)){
		    condition = null;
		  }else{
		    condition = ExpressionCompiler.compileExpression(model, parser, validationExpression);
		  }
			this.validation = new SimpleActionValidation(condition,null,null);
		}
		// The compiled condition is stored here, and isEnabled evaluates it whenever it is
		// non-null.
		this.condition = ExpressionCompiler.compileExpression(model, parser, getParameter(PARAM_CONDITION));
	}

	@Override
	public ActionValidation getValidation() {
		return validation;
	}
	
	/**
	 * Reads a node value for the given document and context, so subclasses need not call
	 * ModelHelper themselves.
	 */
	protected Object readValue(ModelConfiguration model, Document dc,
			Context context, String nodeId) {
		return ModelHelper.getValue(model, dc, context, nodeId);
	}

	/**
	 * Writes a node value, passing the change event on to ModelHelper.updateValue.
	 */
	protected void writeValue(ModelConfiguration model, Document dc,
      Context context, String nodeId, Object value, ChangeEvent src) {
		ModelHelper.updateValue(model, dc, context, nodeId, value, src);
	}
	
	@Override
	public boolean isEnabled(ModelConfiguration model, Document data, Context context) throws GroupException, ContextException {
		// if there is a condition, use that. Otherwise, fall back on default behavior used by AbstractParameterizableAction
		if (this.condition!=null) {
      // Only a result of Boolean.TRUE enables the action; a null or non-Boolean result disables
      // it.
      return Boolean.TRUE.equals(condition.evaluate(data, context));
		}  else {
			return super.isEnabled(model, data, context);
		}
	}
	
	
}
