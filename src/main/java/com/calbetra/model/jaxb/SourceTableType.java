/*
 * Binds a reference to another table node from XML and, once built, resolves that table and
 * compiles an expression that yields each row's display text. The reference id and key are usable
 * right after unmarshalling. The resolved table node and the value expression stay null until
 * buildDependencies has run, and they also stay null if it fails. StringNode reads the resolved
 * table, the key and the expression to turn each table row into a selectable entry.
 */
package com.calbetra.model.jaxb;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.text.StringUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sourceTableType")
public class SourceTableType implements AdapterBase
{
	@XmlAttribute(name = "reference", required = true)
	private String m_sourceTableId;

	@XmlElement(name = "refereceKey", required = true)
	private String m_refereceKey;

	@XmlElement(name = "refereceText", required = false)
	private String m_refereceText;
	
	@XmlTransient
	private IExpression m_value;
	
	@XmlTransient
	private EntryModel m_sourceTable;

	public void buildDependencies(BuildContext buildContext, ModelConfiguration model,
	        ExpressionParser parser)
	{		
		try
		{
			// Resolution failures are caught by exception type. A NullPointerException or
			// ClassCastException is logged and the method returns early, so m_sourceTable and
			// m_value keep their previous values.
			m_sourceTable = (EntryModel) model.getNode(m_sourceTableId, true);
		}
		catch (NullPointerException ex)
		{
			getLogger().error("error building dependencies of {}: the reference-table is not defined", m_sourceTableId, ex);
			return;
		}
		catch (ClassCastException ex)
		{
			getLogger().error("error building dependencies of {}: reference-table ({}) is not an {}", new Object[] { m_sourceTableId, m_sourceTableId, EntryModel.class.getName(), ex });
			return;
		}

		// fall back to the key when no display text is configured
		if (StringUtils.isBlank(m_refereceText))
		{
			m_refereceText = m_refereceKey;
		}
		
		// After the fallback above, this is false only when both the display text and the key are
		// blank, and in that case no expression is compiled and m_value stays unset.
		if (!StringUtils.isBlank(m_refereceText))
		{
			m_value = ExpressionCompiler.compileExpressionChecked(model, parser, m_refereceText, true);
			if (m_value != null)
			{
				// The resolved table is attached as a dependent of the compiled expression, and
				// only when compilation produced one.
				m_value.addDependent(m_sourceTable);
			}
		}
	}
	
	public String getSourceTableId()
	{
		return m_sourceTableId;
	}
	
	public IExpression getValueExpression()
	{
		return m_value;
	}
	
	public EntryModel getSourceTableNode()
	{
		return m_sourceTable;
	}
	
	public String getKey()
	{
		return m_refereceKey;
	}
	
	@Override
	public String toString()
	{
		return ToStringFormatter.format(this, new Object[] {
		        ("source"), getSourceTableId(),
		        ("key"), getKey(),
		        ("value"), getValueExpression() });
	}
}
