/*
 * Contract for actions that are registered by name and configured by string parameters. A registry
 * names each action, checks and applies its parameters, and prepares it once the model exists;
 * isEnabled then decides for each document and context.
 */
package com.calbetra.action;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;

import java.util.Map;

/**
 * An action configured by name/value parameters. The order of use is: supportsParameters, then
 * applyParameters, then prepare once the model is built.
 */
public interface IParameterizableAction {

	/**
	 * The id the action is registered under.
	 */
	String getName();

	void setName(String name);

	/**
	 * True when the parameters hold everything the action needs.
	 */
	boolean supportsParameters(Map<String, String> params);

	/**
	 * MappingActionRegistry calls this only after supportsParameters accepted the same map.
	 */
	void applyParameters(Map<String, String> params);

	/**
	 * Compiles what the parameters describe against the model.
	 */
	void prepare(ModelConfiguration model, ExpressionParser parser);

	boolean isEnabled(ModelConfiguration model, Document data, Context context) throws GroupException, ContextException;
}
