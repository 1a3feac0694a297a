/*
 * Declares a source of rows for a merge table. It is first attached to its table by initialize and
 * then compiles its expressions in buildDependencies. At run time it reports how many rows it adds
 * in a table context, the source contexts of those rows, and the expression each column uses in
 * them.
 */
package com.calbetra.model;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.jaxb.AbstractMergeTableNode;

import java.util.List;

/**
 * Provides a run of rows of a merge table, with the expressions that compute its columns in those
 * rows.
 */
public interface RowProvider {

	/**
	 * Attaches the provider to its merge table; runs before buildDependencies.
	 */
	void initialize(AbstractMergeTableNode parentMerge);

	/**
	 * Compiles the provider's column expressions against the model once the model is built.
	 */
	void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser);

	/**
	 * @return the expression of the column in the rows of this provider, or null for the column's
	 *         own expression
	 */
	IExpression getExpression(String columnId);

	/**
	 * @return the number of rows this provider contributes in the merge table context
	 */
	int getRowCount(Document document, Context tableContext);

	/**
	 * @return the source contexts of the rows this provider contributes in the merge table context
	 */
	List<Context> getSourceRowContexts(Document document, Context tableContext);
}
