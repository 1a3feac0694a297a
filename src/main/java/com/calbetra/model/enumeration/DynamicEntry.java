/*
 * Evaluates an enumeration entry's inclusion and text parameters against a document and context
 * each time they are asked for, instead of storing their results. Both expressions are set after
 * construction; EntryNode does this when it has a model and a parser. getExpressions gathers them
 * so the owning enumeration can register itself as their dependent and tell whether the entry is
 * dynamic.
 */
package com.calbetra.model.enumeration;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.IExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry whose inclusion and text parameters come from expressions evaluated in the document:
 * it is included where its condition is true (always without a condition).
 */
public class DynamicEntry extends EnumerationEntry {

	/**
	 * Null means the entry is included at every context.
	 */
	private IExpression condition;
	private IExpression[] textParams;

	public DynamicEntry(String value, String textKey, String shortTextKey, String displayText, boolean favorite) {
		super(value, textKey, shortTextKey, displayText, favorite);
	}

	/**
	 * @param condition the expression telling where the entry is offered, or null for everywhere
	 */
	public void setCondition(IExpression condition) {
		this.condition = condition;
	}

	/**
	 * @param textParams the expressions of the text parameters, or null
	 */
	public void setTextParams(IExpression[] textParams) {
		this.textParams = textParams;
	}

	/**
	 * @return true if the inclusion or the text of the entry depend on the document
	 */
	public boolean isDynamic() {
		// An entry whose parameter array holds only nulls counts as not dynamic, because
		// getExpressions skips null elements.
		return !getExpressions().isEmpty();
	}

	/**
	 * @return the condition and the text parameter expressions of the entry
	 */
	public List<IExpression> getExpressions() {
		// A fresh list on every call, ordered with the condition first and then the non-null
		// parameters in their array order.
		List<IExpression> expressions = new ArrayList<IExpression>();
		if (condition != null) {
			expressions.add(condition);
		}
		if (textParams != null) {
			for (IExpression param : textParams) {
				if (param != null) {
					expressions.add(param);
				}
			}
		}
		return expressions;
	}

	@Override
	public Object[] getTextParams(Document document, Context context) {
		if (textParams == null) {
			return null;
		}
		// Positions are kept: expressions {p0, null} yield {value of p0, null}, so later
		// parameters do not shift.
		Object[] params = new Object[textParams.length];
		for (int i = 0; i < textParams.length; i++) {
			params[i] = textParams[i] == null ? null : textParams[i].evaluate(document, context);
		}
		return params;
	}

	@Override
	public boolean isIncluded(Document document, Context context) {
		// Only a Boolean TRUE result includes the entry. FALSE, null or any non-Boolean result
		// excludes it.
		return condition == null || Boolean.TRUE.equals(condition.evaluate(document, context));
	}
}
