/*
 * Copies repeated source data into the rows of a model table. buildDependencies resolves the
 * target id to an EntryModel once. importData then evaluates the node's xpath against the source
 * and pairs each matched node with an entry context by position, appending entries as needed. It
 * hands that node and that context to every child import node. The return value reports whether
 * anything in the model changed, either through a child write or an appended row.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.imports.ImportResult;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.imports.xpath.ImportNode;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports rows: its xpath selects one source node per row, and the children are evaluated
 * against each of them in the context of the matching entry of the target table. The n-th source
 * node goes into the n-th entry; entries are appended when the table has fewer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tableImportNodeType")
public class TableNode extends AbstractParentImportNode
{
    /**
     * Id of the model table the rows are written into.
     */
    @XmlAttribute(name = "target", required = true)
    private String m_target;

    /**
     * Set by buildDependencies; stays null when the target is missing or is not an EntryModel, and
     * importData then does nothing and returns false.
     */
    @XmlTransient
    private EntryModel m_table;

    @Override
    public void buildDependencies(XPath xpathFactory, ModelConfiguration modelConfig, ParserProvider provider,
            ImportMap importMap, Set<String> parentKeys)
    {
        super.buildDependencies(xpathFactory, modelConfig, provider, importMap, parentKeys);
        Object node = modelConfig.getNode(m_target);
        if (node instanceof EntryModel)
        {
            m_table = (EntryModel) node;
        }
        else
        {
            getLogger().error("Import node {}: target '{}' is not a table of the model", this, m_target);
        }
    }

    @Override
    protected String getSource()
    {
        return null;
    }

    @Override
    public boolean importData(Node source, ModelConfiguration modelConfig, Document model, Context activeContext,
            Set<String> requestedCategoryIds, List<ImportResult> results) throws ImportException
    {
        boolean changed = false;
        if (m_table == null || !mustImport(source, model, activeContext, requestedCategoryIds))
        {
            return changed;
        }
        try
        {
            // Each matched node is one row and becomes the source that the children evaluate their
            // own xpaths against.
            NodeList rows = (NodeList) getXPath().evaluate(source, XPathConstants.NODESET);
            List<Context> entries = m_table.getEntryContexts(model, activeContext);
            for (int idx = 0; idx < rows.getLength(); idx++)
            {
                Context rowContext;
                // Rows are matched to entries by position: with 3 existing entries and 5 matched
                // nodes, nodes 0 to 2 fill the existing entries and nodes 3 and 4 each append a
                // new one.
                if (idx < entries.size())
                {
                    rowContext = entries.get(idx);
                }
                else
                {
                    rowContext = m_table.appendRow(model, activeContext, null);
                    // A null row means the table takes no more rows; the loop stops and later
                    // nodes are dropped, while rows already imported keep their values.
                    if (rowContext == null)
                    {
                        getLogger().warn("Import: table {} is full, {} of {} rows imported", m_target, idx, rows.getLength());
                        break;
                    }
                    // Appending a row alters the model even if no child writes anything into it.
                    changed = true;
                }
                for (ImportNode child : getChildren())
                {
                    // The non-short-circuit |= lets every child run even after changed is already
                    // true.
                    changed |= child.importData(rows.item(idx), modelConfig, model, rowContext, requestedCategoryIds, results);
                }
            }
        }
        catch (ImportException ex)
        {
            // Import failures pass to the caller unchanged; any other error is logged, and the
            // method still returns what changed before it.
            throw ex;
        }
        catch (Exception ex)
        {
            getLogger().error("Import: error importing all or part of table {} with xpath '{}'", m_target, getXPath(), ex);
        }
        return changed;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this, "target", m_target, "parent", super.toString());
    }
}
