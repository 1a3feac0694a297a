/*
 * Supplies value validators with parameter storage, a table of message codes per error code, and a
 * helper that compiles expressions against the model. A subclass registers a message code for each
 * of its error codes and reports an error under getErrorCode. That method prefers a declared
 * parameter of the same name, then the registered message code, then the error code itself.
 * configure only stores a copy of the parameters.
 */
package com.calbetra.model.extension;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.text.Configurable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the value validators, named in model-valuevalidator-mappings.properties. A validator
 * reports each of its errors under an error code of its own (TOO_SHORT, ...) for which it
 * registers the message code of the problem text. A parameter named like an error code replaces
 * that error's code, so a declaration can report an error through an alert of its own.
 */
public abstract class AbstractValidatorFunction implements Configurable, AdapterBase {

	/**
	 * Filled by subclasses through registerMessageCode; registering the same error code again
	 * replaces the earlier code.
	 */
	private final Map<String, String> messageCodes = new HashMap<String, String>();
	/**
	 * Starts empty, so getParameter works before configure is called.
	 */
	private Map<String, String> parameters = Collections.emptyMap();

	/**
	 * Checks the new value of the node before it is set.
	 *
	 * @throws ConstraintsException when the value is refused; an adjusted value in the exception
	 *             proposes a replacement
	 */
	public abstract void invoke(ModelInstance element, Document document, Context context, Object newValue)
			throws ConstraintsException;

	/**
	 * Validators have no mandatory parameters unless they say otherwise.
	 */
	@Override
	public boolean checkParams(Map<String, String> params) {
		return true;
	}

	@Override
	public void configure(Map<String, String> params) {
		setParameters(params);
	}

	public void setParameters(Map<String, String> parameters) {
		// Copied, so later changes to the caller's map are not seen; null becomes an empty map.
		this.parameters = parameters == null ? Collections.<String, String> emptyMap() : new HashMap<String, String>(parameters);
	}

	/**
	 * @return the value of the parameter, or null
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Sets the message code reported for an error code.
	 */
	protected void registerMessageCode(String errorCode, String messageCode) {
		messageCodes.put(errorCode, messageCode);
	}

	/**
	 * @return the message code registered for the error code, or the error code itself
	 */
	protected String getMessageCode(String errorCode) {
		String messageCode = messageCodes.get(errorCode);
		// Example: with TOO_SHORT registered as X, TOO_SHORT gives X. An unregistered code is
		// returned unchanged.
		return messageCode != null ? messageCode : errorCode;
	}

	/**
	 * @return the code an error is reported under: the parameter named like the error code when
	 *         the declaration has one, otherwise the error's message code
	 */
	protected String getErrorCode(String errorCode) {
		String configured = getParameter(errorCode);
		// Example: with a parameter TOO_SHORT=myAlert the error is reported as myAlert, whatever
		// message code is registered.
		return configured != null ? configured : getMessageCode(errorCode);
	}

	/**
	 * @return the compiled and activated expression, or null when it is null or does not compile
	 */
	protected IExpression createExpression(ModelConfiguration model, String expression) {
		// The parser comes from the model's expression scope, so the model must not be null.
		return ExpressionCompiler.compileExpressionChecked(model, model.getExpressionScope().getParser(), expression, true);
	}
}
