/*
 * Lets a merge table take rows from one source table. buildDependencies resolves the table by id,
 * compiles the optional filter and registers this provider with both. getSourceRowContexts then
 * picks the source row contexts that qualify, and sourceChanged passes change events from the
 * table or the filter up to the parent merge. buildDependencies has to run before the other
 * methods: until it does, the table field is null and no rows are offered.
 */
package com.calbetra.model.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A row provider of a merge table that contributes one row per active row of a source table for
 * which the optional filter holds (the filter is evaluated in the source row's context). The
 * source table lives in the same context as the merge table.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mergeSourceTableType")
public class MergeSourceTable extends AbstractMergeRowProvider
{
	/**
	 * Id of the source table, looked up in the model configuration at build time.
	 */
	@XmlAttribute(name = "table", required = true)
	private String m_sourceTableId;

	@XmlElement(name = "filter", required = false)
	private String m_filterAttr;

	@XmlTransient
	private EntryModel m_sourceTable;

	/**
	 * Null when there is no filter, and then every source row is taken.
	 */
	@XmlTransient
	private IExpression m_filter;

	/**
	 * Resolves the source table and compiles the filter; this provider follows the changes of
	 * both.
	 */
	@Override
	public void buildDependencies(BuildContext buildContext, ModelConfiguration config, ExpressionParser exprParser)
	{
		super.buildDependencies(buildContext, config, exprParser);

		ModelNode source = config.getNode(m_sourceTableId, false);
		// An id that names no node leaves m_sourceTable null without an error from here, while a
		// node of another kind is logged; in both cases no rows are provided.
		if (source instanceof EntryModel)
		{
			m_sourceTable = (EntryModel) source;
			m_sourceTable.addDependent(this);
		}
		else if (source != null)
		{
			getLogger().error("{} in {} names '{}' as its source table, but it is not a table (it is a {})",
					new Object[] { this, getParentMerge(), m_sourceTableId, source.getNodeTypeName() });
		}

		m_filter = ExpressionCompiler.compileExpressionChecked(config, exprParser, m_filterAttr, true);
		if (m_filter != null)
		{
			m_filter.addDependent(this);
		}
	}

	/**
	 * Builds the whole filtered row list just to count it, so each call evaluates the filter once
	 * per source row.
	 */
	@Override
	public int getRowCount(Document doc, Context tableContext)
	{
		return getSourceRowContexts(doc, tableContext).size();
	}

	/**
	 * @return no rows while the condition does not hold or the source table is unknown
	 */
	@Override
	public List<Context> getSourceRowContexts(Document doc, Context tableContext)
	{
		List<Context> rows = new ArrayList<Context>();
		// An unresolved table and an inactive provider both give an empty list, never null.
		if (m_sourceTable != null && isActive(doc, tableContext))
		{
			try
			{
				for (Context rowContext : m_sourceTable.getEntryContexts(doc, tableContext))
				{
					// Only a result equal to Boolean.TRUE keeps the row; false, null or any
					// non-Boolean result drops it.
					if (m_filter == null || Boolean.TRUE.equals(m_filter.evaluate(doc, rowContext)))
					{
						rows.add(rowContext);
					}
				}
			}
			catch (GroupException e)
			{
				// The rows gathered before the failure stay in the returned list.
				getLogger().error("rows of table {}{} cannot be read", m_sourceTableId, tableContext, e);
			}
		}
		return rows;
	}

	/**
	 * A change of the source table, or of the filter in one of its rows, reloads the merge table.
	 */
	@Override
	public void sourceChanged(ChangeSource source, Document doc, Context context, ChangeEvent cr)
	{
		// Sources are matched by identity, and the table is checked before the filter.
		if (m_sourceTable != null && source == m_sourceTable)
		{
			getParentMerge().sourceTableChanged(this, doc, context, cr);
		}
		else if (m_filter != null && source == m_filter)
		{
			// the filter changes in a row of the source table: the table context is that row's
			// context without the source table's attribute
			getParentMerge().filterChanged(this, doc, context.withoutAttribute(m_sourceTableId), context, cr);
		}
		else
		{
			// Events from any other source are handled by the superclass.
			super.sourceChanged(source, doc, context, cr);
		}
	}

	@Override
	public String toString()
	{
		return ToStringFormatter.format(this, "table", m_sourceTableId, "filter", m_filterAttr);
	}
}
