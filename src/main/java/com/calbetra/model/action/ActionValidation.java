/*
 * Exposes a validation expression, a collection of context keys and a validation result type for
 * an action, as read through IModelAction.getValidation.
 */
package com.calbetra.model.action;

import com.calbetra.data.ContextKey;
import com.calbetra.expression.IExpression;
import com.calbetra.model.validation.Validation;

import java.util.Collection;

public interface ActionValidation {

	public abstract IExpression getExpression();

	public abstract Collection<ContextKey> getEntries();

	public abstract Validation.ResultType getResultType();

}
