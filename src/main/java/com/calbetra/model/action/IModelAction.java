/*
 * The contract for model actions. execute does the work against a model, document and context and
 * may throw checked model or execution errors. The other methods give what a caller checks first:
 * a continue message or alert id, a prompt and a validation. AbstractModelAction fills these in
 * from parameters and leaves only execute open.
 */
package com.calbetra.model.action;

import com.calbetra.action.IParameterizableAction;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.message.template.Message;
import com.calbetra.message.template.MessageTemplate;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;

import java.util.Locale;

public interface IModelAction extends IParameterizableAction {

	ModelActionResult execute(ModelConfiguration model, Document dc, Context context, ChangeEvent src, Locale locale) throws GroupException, ContextException, ConstraintsException, ActionExecutionException;
	MessageTemplate getContinueMessage(ModelConfiguration model, Document dc, Context context);
	String getContinueAlertId(ModelConfiguration model, Document dc, Context context);
	Message getPromptMessage(ModelConfiguration model,  Context context);
	ActionValidation getValidation();
}
