/*
 * Declares a value node whose value is computed by an expression. The node keeps an expression of
 * its own, and a provider set on it picks the expression actually used in each context.
 */
package com.calbetra.model;

import com.calbetra.expression.IExpression;
import com.calbetra.model.jaxb.ValidatorCallFunctionNode;

/**
 * A value node whose value may be computed by an expression: its own, or one chosen by an
 * {@link ExpressionProvider}.
 */
public interface ExpressionOwner extends ModelNode {

	/**
	 * @return the expression declared on the node itself, or null
	 */
	IExpression getOwnExpression();

	/**
	 * Replaces the expression that getOwnExpression returns.
	 */
	void setOwnExpression(IExpression expression);

	/**
	 * Sets who chooses the expression of the node in each context.
	 */
	void setExpressionProvider(ExpressionProvider provider);

	/**
	 * Adds a validator function to the node's validator.
	 */
	void addValidatorFunction(ValidatorCallFunctionNode validatorFunction);
}
