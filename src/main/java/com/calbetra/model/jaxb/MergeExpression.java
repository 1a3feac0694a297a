/*
 * Pairs a target column id with an expression text read from the element body. The compiled
 * expression is set only by buildDependencies, so getExpression returns null until that has run.
 */
package com.calbetra.model.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The expression that computes a column of a merge table in the rows of one row provider, for
 * example <code>&lt;expression column="amount"&gt;income.amount&lt;/expression&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mergeExpressionType")
public class MergeExpression
{
	/**
	 * Required attribute: the id of the merge table column this expression fills.
	 */
	@XmlAttribute(name = "column", required = true)
	private String m_columnId;

	@XmlValue
	private String m_expressionAttr;

	/**
	 * Null before buildDependencies and after a failed compilation; callers must handle both
	 * cases.
	 */
	@XmlTransient
	private IExpression m_expression;

	/**
	 * Compiles the expression; it stays null when it does not compile.
	 */
	public void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser)
	{
		m_expression = ExpressionCompiler.compileExpressionChecked(model, parser, m_expressionAttr, true);
	}

	public String getColumnId()
	{
		return m_columnId;
	}

	public IExpression getExpression()
	{
		return m_expression;
	}

	@Override
	public String toString()
	{
		// Shows the source text rather than the compiled expression, so the output is complete
		// even before buildDependencies.
		return ToStringFormatter.format(this, "column", m_columnId, "expression", m_expressionAttr);
	}
}
