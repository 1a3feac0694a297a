package com.calbetra.model.jaxb;

import com.calbetra.event.ChangeEvent;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.OpNull;
import com.calbetra.model.ContainerException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ExpressionOwner;
import com.calbetra.model.ExpressionProvider;
import com.calbetra.model.NodeRegistry;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;
import com.calbetra.model.NodeParent;
import com.calbetra.model.RowProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

/**
 * Merge table abstract implementation, responsible for configuring and initializing row providers.
 */
@XmlTransient
public abstract class AbstractMergeTableNode extends AbstractBasicTableNode implements ExpressionProvider {

    public static final String NODE_TYPE_NAME = "MERGE";

    @XmlTransient
    private Map<String, ExpressionOwner> m_columnsIndex = new HashMap<String, ExpressionOwner>();

    /**
     * Returns the columns of this merge table.
     */
    protected abstract List<ExpressionOwner> getColumns();

    /**
     * Sub-class implements this method in order to provide an ordered list of row providers.
     * 
     * @see com.calbetra.model.RowProvider
     */
    protected abstract List<RowProvider> getRowProviders();

    /**
     * @see com.calbetra.model.jaxb.AbstractNode#getChildren()
     */
    @Override
    public List<ModelNode> getChildren() {
        // Read-only view of the columns.
        return Collections.unmodifiableList(getColumns());
    }

    /**
     * @see com.calbetra.model.jaxb.AbstractBasicTableNode#initializeNode (NodeRegistry, NodeParent,
     * boolean)
     */
    @Override
    public void initializeNode(NodeRegistry registry, NodeParent parent, boolean first) {
        super.initializeNode(registry, parent, first);

        // Columns are indexed before the row providers initialize, because providers later resolve
        // columns through getColumn.
        for (ExpressionOwner column : getColumns()) {
            m_columnsIndex.put(column.getId(), column);
            column.setExpressionProvider(this);
        }

        for (RowProvider rp : getRowProviders()) {
            rp.initialize(this);
        }
    }

    /**
     * @see com.calbetra.model.jaxb.AbstractBasicTableNode#buildTableDependencies
     * (com.calbetra.core.BuildContext,
     * com.calbetra.model.ModelConfiguration, com.calbetra.expression.ExpressionParser)
     */
    @Override
    protected void buildTableDependencies(BuildContext buildContext, ModelConfiguration config, ExpressionParser exprParser) {

        // Row providers are built before the base table dependencies.
        for (RowProvider rp : getRowProviders()) {
            rp.buildDependencies(buildContext, config, exprParser);
        }

        super.buildTableDependencies(buildContext, config, exprParser);

        // Runs after the base build, so every column ends up with a non-null own expression and
        // the fallback in getExpression does not return null.
        for (ExpressionOwner column : getColumns()) {
            // fall back to a null expression if ownExpression is not defined
            if (column.getOwnExpression() == null) {
                column.setOwnExpression(new OpNull());
            }
        }
    }

    /**
     * Building and propagating the merge table data.
     * 
     * @see com.calbetra.model.jaxb.AbstractBasicTableNode#innerInitialize
     * (com.calbetra.data.Document, com.calbetra.data.Context)
     */
    @Override
    protected ChangeEvent innerInitialize(Document doc, Context context) {
        ChangeEvent ce = super.innerInitialize(doc, context);
        // The rows are rebuilt from the providers before the change is propagated.
        reload(doc, context, ce);
        propagate(doc, context, ce);

        return ce;
    }

    /**
     * Merge tables are readonly.
     * 
     * @see com.calbetra.model.jaxb.AbstractBasicTableNode#canDeleteRow
     * (Document, Context, int)
     */
    @Override
    public boolean canDeleteRow(Document doc, Context tableContext, int index) throws GroupException {
        // Rows change only through reload, so every edit check below refuses.
        return false;
    }

    /**
     * Merge tables are readonly.
     * 
     * @see com.calbetra.model.jaxb.AbstractBasicTableNode#canDeleteRow
     * (com.calbetra.data.Document, com.calbetra.data.Context,
     * com.calbetra.data.Context)
     */
    @Override
    public boolean canDeleteRow(Document doc, Context context, Context rowContext) throws GroupException {
        return false;
    }

    /**
     * Merge tables are readonly.
     * 
     * @see com.calbetra.model.jaxb.AbstractBasicTableNode#canInsertRow
     * (com.calbetra.data.Document, com.calbetra.data.Context, int)
     */
    @Override
    public boolean canInsertRow(Document doc, Context tableContext, int index) throws GroupException {
        return false;
    }

    /**
     * Merge tables are readonly.
     * 
     * @see com.calbetra.model.jaxb.AbstractBasicTableNode#canMoveRow(com
     * .ifactory.data.Document, com.calbetra.data.Context, int, int)
     */
    @Override
    public boolean canMoveRow(Document doc, Context tableContext, int srcIndex, int dstIndex) throws GroupException {
        return false;
    }

    /**
     * Returns the column with the given id, or null if there is none.
     */
    public ExpressionOwner getColumn(String columnId) {
        return m_columnsIndex.get(columnId);
    }

    @Override
    public IExpression getExpression(ExpressionOwner owner, Document doc, Context context) {
        // Removing this table's attribute gives the table-level context, against which the row
        // index is found.
        Context tableContext = context.withoutAttribute(getId());
        String cellId = owner.getId();
        try {
            int rowIdx = indexOf(doc, tableContext, context);
            if (rowIdx >= 0) {
                int currentRowIdx = 0;
                for (RowProvider rowProvider : getRowProviders()) {
                    int rowCount = rowProvider.getRowCount(doc, tableContext);
                    // Rows are laid out in provider order, as reload inserts them. Example: with
                    // providers of 3 and 2 rows, rowIdx 4 skips the first (currentRowIdx becomes
                    // 3) and falls in the second (rows 3–4).
                    if (currentRowIdx + rowCount > rowIdx) {
                        IExpression ie = rowProvider.getExpression(cellId);
                        if (ie != null) {
                            return ie;
                        } else {
                            // The provider owning the row has no expression for this column, so
                            // later providers are not consulted and the column's own expression is
                            // used.
                            break;
                        }
                    } else {
                        currentRowIdx += rowCount;
                    }
                }
            } else {
                getLogger().error("no row with context {} can be found in the merge table {}{}",
                    new Object[] { context, getId(), tableContext });
            }
        } catch (ContainerException e) {
            getLogger().error("#getExpression: error", e);
        } catch (GroupException e) {
            getLogger().error("#getExpression: error", e);
        }

        // default to owner expression
        return getColumn(cellId).getOwnExpression();
    }

    /**
     * Called from a row provider whenever its condition changes.
     */
    protected void conditionChanged(RowProvider rowProvider, Document doc, Context context, ChangeEvent ce) {
        // The row attribute is removed so that the reload runs for the whole table.
        reload(doc, context.withoutAttribute(getId()), ce);
    }

    /**
     * Called from a row provider whenever it's filter changes.
     */
    protected void filterChanged(MergeSourceTable table, Document doc, Context oldContext, Context context, ChangeEvent ce) {
        // Reloads in the old context; the new context is not used.
        reload(doc, oldContext, ce);
    }

    /**
     * Called from a row provider whenever it's source table is modified.
     */
    protected void sourceTableChanged(MergeSourceTable table, Document doc, Context context, ChangeEvent ce) {
        reload(doc, context, ce);
    }

    /**
     * Removes all rows and reloads them from the row providers.
     */
    protected void reload(Document doc, Context context, ChangeEvent ce) {
        try {
            // Existing rows are cleared first. If clearing fails, the reload stops before
            // inserting anything.
            clearAll(doc, context, ce);
        } catch (ContextException e) {
            getLogger().error("#reload: error deleting all rows of merge {} in context {}", new Object[] { getId(), context, e });
            return;
        } catch (GroupException e) {
            getLogger().error("#reload: error deleting all rows of merge {} in context {}", new Object[] { getId(), context, e });
            return;
        }

        // The index keeps counting across providers, so each provider's rows follow the previous
        // provider's rows. getExpression relies on this order.
        int rowIdx = 0;
        // for each row provider
        for (final RowProvider rowProvider : getRowProviders()) {
            for (Context rowContext : rowProvider.getSourceRowContexts(doc, context)) {
                try {
                    // A failed insert is logged and the remaining source rows are still processed.
                    insertRow(doc, context, rowContext, rowIdx++, ce);
                } catch (ContextException e) {
                    getLogger().error("#reload: error getting rows to be entered in table {}{} from row provider {}",
                        new Object[] { getId(), context, rowProvider, e });
                }
            }
        }
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }
}
