/*
 * Ties its child rules to a table node. buildDependencies resolves the table from its reference
 * and settles whether empty rows are skipped. collectBrokenRules then runs every child once per
 * row context. sourceChanged does the same fan-out for change events, passing each change on to
 * every row. Both paths do nothing while the table is unresolved, so buildDependencies must run
 * first.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;
import com.calbetra.model.validation.BrokenRuleCollector;
import com.calbetra.model.validation.Severity;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Applies its child rules to every row of a table, each in the context of its row. Its condition
 * is evaluated in the context of the table.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tableType")
public class TableRule extends AbstractParentRule {

	/**
	 * The table node; null until buildDependencies has resolved the reference.
	 */
	public EntryModel getNode() {
		return m_node;
	}

	@Override
	public void buildDependencies(DocumentRules documentRules, BuildContext buildContext,
			ModelConfiguration modelConfiguration, ExpressionParser parser) {
		// Resolved first, so that a wrong reference is reported even if a child fails.
		ModelNode target = modelConfiguration.getNode(m_nodeAttr);
		if (target instanceof EntryModel) {
			m_node = (EntryModel) target;
		} else {
			getLogger().error("Error processing table rule: the reference '{}' does not identify a table of the model",
					m_nodeAttr);
		}
		// The rule's own attribute wins. Example: with the attribute absent and a document default
		// of true, rows without content are skipped.
		m_skipEmptyRows = (m_skipEmptyRowsAttr != null) ? m_skipEmptyRowsAttr.booleanValue()
				: documentRules.mustSkipEmptyRowsByDefault();
		super.buildDependencies(documentRules, buildContext, modelConfiguration, parser);
	}

	/**
	 * Rows without content are left out when empty rows are skipped. A table that could not be
	 * resolved reports nothing.
	 */
	@Override
	public void collectBrokenRules(BrokenRuleCollector collector, Document document, Context context,
			Collection<ContextKey> modelNodeIds, Collection<AbstractRule> ruleIds, Severity.Level severity) {
		// The filter comes before the table check, so a table rule that was not requested logs
		// nothing even when its reference is wrong.
		if (null != ruleIds && !ruleIds.contains(this)) {
			return;
		}
		if (null == m_node) {
			getLogger().error("Error processing table rule: '{}' is not a table of the model", m_nodeAttr);
			return;
		}
		// The condition is evaluated once, in the table's context, not once per row.
		if (!appliesLocal(document, context)) {
			return;
		}
		List<Context> rowContexts;
		try {
			// One context per row. If the rows cannot be read, the whole table contributes no
			// broken rules to this run.
			rowContexts = m_node.getEntryContexts(document, context);
		} catch (GroupException e) {
			getLogger().error("#collectBrokenRules: rows of table '{}' cannot be read in context {}", m_nodeAttr, context, e);
			return;
		}
		for (Context rowContext : rowContexts) {
			try {
				// Only consulted when skipping is on; with it off, every row is checked even if it
				// is blank.
				if (m_skipEmptyRows && !m_node.rowHasContent(document, rowContext)) {
					continue;
				}
			} catch (GroupException e) {
				// A row that cannot be read is skipped, and the remaining rows are still checked.
				getLogger().error("#collectBrokenRules: row {} of table '{}' cannot be read", rowContext, m_nodeAttr, e);
				continue;
			}
			for (AbstractRule child : getChildren()) {
				// Each child gets the row context, so a MandatoryRule child keys its value by row.
				child.collectBrokenRules(collector, document, rowContext, modelNodeIds, ruleIds, severity);
			}
		}
	}

	/**
	 * A change reaches this rule in the context of the table (its condition, or the rules above);
	 * the child rules and their value nodes live in the rows, so it is passed on once per row.
	 */
	@Override
	public void sourceChanged(ChangeSource source, Document document, Context context, ChangeEvent event) {
		// With no resolved table the change is dropped without a log entry, unlike in
		// collectBrokenRules.
		if (null == m_node) {
			return;
		}
		try {
			// Every row receives the event, including empty rows that collectBrokenRules would
			// skip.
			for (Context rowContext : m_node.getEntryContexts(document, context)) {
				propagate(document, rowContext, event);
			}
		} catch (GroupException e) {
			getLogger().error("#sourceChanged: rows of table '{}' cannot be read in context {}", m_nodeAttr, context, e);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "reference", m_nodeAttr, "skipEmptyRows", m_skipEmptyRows);
	}

	@XmlAttribute(name = "reference", required = true)
	private String m_nodeAttr;

	/**
	 * Null when the attribute is absent, which is how buildDependencies tells absence apart from
	 * an explicit false.
	 */
	@XmlAttribute(name = "skipEmptyRows", required = false)
	private Boolean m_skipEmptyRowsAttr;

	/**
	 * Holds the engine default until buildDependencies sets the actual value.
	 */
	@XmlTransient
	private boolean m_skipEmptyRows = DocumentRules.DEFAULT_SKIP_EMPTY_ROWS;

	@XmlTransient
	private EntryModel m_node;
}
