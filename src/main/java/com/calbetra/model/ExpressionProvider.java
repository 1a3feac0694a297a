/*
 * Declares how the expression computing an owner's value is chosen for a document and context, so
 * that one column can be computed differently from row to row.
 */
package com.calbetra.model;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.IExpression;

/**
 * Chooses the expression that computes the value of an {@link ExpressionOwner} in a context. A
 * node is its own provider; the columns of a merge table get theirs from the row provider of each
 * row.
 */
public interface ExpressionProvider {

	IExpression getExpression(ExpressionOwner owner, Document document, Context context);
}
