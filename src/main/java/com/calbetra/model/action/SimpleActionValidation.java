/*
 * Holds the expression, context keys and result type passed to its constructor and returns them
 * unchanged. Any of them may be null: AbstractModelAction passes null entries and result type, and
 * a null expression when "validate" is "true".
 */
package com.calbetra.model.action;

import com.calbetra.data.ContextKey;
import com.calbetra.expression.IExpression;
import com.calbetra.model.validation.Validation;

import java.util.Collection;

public class SimpleActionValidation implements ActionValidation {

	/**
	 * Null when AbstractModelAction built this from a "validate" value of "true".
	 */
	private IExpression expression;
	private Collection<ContextKey> entries;
	private Validation.ResultType resultType;
	
	

	
	public SimpleActionValidation(IExpression expression,
			Collection<ContextKey> entries, Validation.ResultType resultType) {
		this.expression = expression;
		this.entries = entries;
		this.resultType = resultType;
	}


	@Override
	public IExpression getExpression() {
		return expression;
	}


	@Override
	public Collection<ContextKey> getEntries() {
		return entries;
	}


	@Override
	public Validation.ResultType getResultType() {
		return resultType;
	}

	
}
