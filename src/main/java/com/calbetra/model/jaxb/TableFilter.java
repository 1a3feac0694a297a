/*
 * Lets a table mirror the rows of a source table. buildDependencies resolves the source by id,
 * compiles a non-blank filter and registers the owning table, not this object, as a dependent of
 * both, so change events go straight to the table. The table then asks matchesFilter about each
 * source row. Before buildDependencies runs, getSourceTable and getFilter return null and
 * matchesFilter keeps every row.
 */
package com.calbetra.model.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A filter of a table: the table mirrors the rows of a source table for which the filter
 * expression holds. The expression is evaluated in the source row's context; without one, every
 * row of the source is mirrored. For example
 * <code>&lt;filter sourceTable="children"&gt;children.age &amp;lt; 18&lt;/filter&gt;</code>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tableFilterType")
public class TableFilter implements AdapterBase
{
	@XmlAttribute(name = "sourceTable", required = true)
	private String m_sourceTableId;

	/**
	 * The element text is the filter expression; it may be empty or only whitespace.
	 */
	@XmlValue
	private String m_filterAttr;

	@XmlTransient
	private EntryModel m_sourceTable;

	@XmlTransient
	private IExpression m_filter;

	/**
	 * Resolves the source table and compiles the filter. The table is registered as a dependent of
	 * both, so that it hears of rows added to or removed from the source and of filter results
	 * that change.
	 */
	public void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser,
			AbstractBasicTableNode table)
	{
		ModelNode source = model.getNode(m_sourceTableId, false);
		// A missing id leaves m_sourceTable null without an error from here; a node of another
		// kind is logged and also leaves it null.
		if (source instanceof EntryModel)
		{
			m_sourceTable = (EntryModel) source;
			m_sourceTable.addDependent(table);
		}
		else if (source != null)
		{
			getLogger().error("the filter of table '{}' names '{}' as its source table, but it is not a table (it is a {})",
					table.getId(), m_sourceTableId, source.getNodeTypeName());
		}

		// A blank filter keeps every row of the source.
		if (m_filterAttr != null && m_filterAttr.trim().length() > 0)
		{
			// Text of only spaces, such as "  ", never reaches the compiler; if compiling yields
			// null, the table is not registered with a filter.
			m_filter = ExpressionCompiler.compileExpressionChecked(model, parser, m_filterAttr, true);
			if (m_filter != null)
			{
				m_filter.addDependent(table);
			}
		}
	}

	/**
	 * @return the source table, or null when it could not be resolved
	 */
	public EntryModel getSourceTable()
	{
		return m_sourceTable;
	}

	public String getSourceTableId()
	{
		return m_sourceTableId;
	}

	/**
	 * @return the compiled filter, or null when every row is kept
	 */
	public IExpression getFilter()
	{
		return m_filter;
	}

	/**
	 * @return true if the source row is to be mirrored
	 */
	public boolean matchesFilter(Document document, Context sourceRowContext)
	{
		// Only Boolean.TRUE passes; a false, null or non-Boolean result drops the row.
		return m_filter == null || Boolean.TRUE.equals(m_filter.evaluate(document, sourceRowContext));
	}

	@Override
	public String toString()
	{
		return ToStringFormatter.format(this, "sourceTable", m_sourceTableId, "filter", m_filterAttr);
	}
}
