/*
 * Rejects a value equal to the result of the optional invalidNewValue expression, which is
 * evaluated against the document and context on every call.
 */
package com.calbetra.model.validators;

import com.calbetra.expression.IExpression;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.AbstractValidatorFunction;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.text.DataUtils;

public class BasicValidator extends AbstractValidatorFunction {
	
	public static final String PARAM_INVALID_NEW_VALUE = "invalidNewValue";
	public static final String ERROR = "ERROR";

	private IExpression invalidValueExpression;
	
	/**
	 * Builds the expression once and caches it in the field. While the parameter is missing
	 * nothing is cached, so the parameter is looked up again on every invoke.
	 */
	private void initInvalidValueExpression(ModelConfiguration modelConfiguration) {
		if (this.invalidValueExpression == null && getParameter(PARAM_INVALID_NEW_VALUE) != null) {
			this.invalidValueExpression = createExpression(modelConfiguration, getParameter(PARAM_INVALID_NEW_VALUE));
		}
	}
	
	@Override
	public void invoke(ModelInstance element, Document doc, Context context, Object newValue) throws ConstraintsException {
		initInvalidValueExpression(element.getModel());
		
		// check against invalidNewValue; without one every value is accepted
		if (invalidValueExpression != null && DataUtils.isEqual(newValue, invalidValueExpression.evaluate(doc, context))) {
			// The error carries no message arguments.
			throw new ConstraintsException(getErrorCode(ERROR), getMessageCode(ERROR), null);
		}
	}
}
