/*
 * Acts as one row provider of a merge table: an optional condition decides whether it is active,
 * and a list of MergeExpressions supplies per-column expressions for the rows it contributes.
 * initialize must run before buildDependencies, because it stores the parent merge table and
 * indexes the expressions by column id, and buildDependencies then uses that parent to link each
 * expression to its column. The compiled condition registers this provider as a dependent, so a
 * change in the condition reaches sourceChanged and is forwarded to the parent's conditionChanged,
 * which reloads the table.
 */
package com.calbetra.model.jaxb;

import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ExpressionOwner;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.RowProvider;
import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Row provider abstract implementation with an optional condition and per-column
 * {@link MergeExpression}s.
 */
@XmlTransient
public abstract class AbstractMergeRowProvider implements RowProvider, Dependent, AdapterBase {

    @XmlElement(name = "condition", required = false)
    private String m_conditionAttr;

    @XmlTransient
    private IExpression m_condition;

    @XmlElements({
        @XmlElement (name = "expression", type = MergeExpression.class)
    })
    private List<MergeExpression> m_expressions = new ArrayList<MergeExpression>();

    /**
     * Filled by initialize from m_expressions, holding one expression per column id; getExpression
     * reads only this index.
     */
    @XmlTransient
    private Map<String, MergeExpression> m_columnExpressionIndex = new HashMap<String, MergeExpression>();

    @XmlTransient
    private AbstractMergeTableNode m_parentMerge;

    /**
     * @see com.calbetra.model.RowProvider#initialize(com.calbetra.model.jaxb.AbstractMergeTableNode)
     */
    @Override
    public void initialize(AbstractMergeTableNode parentMerge) {
        m_parentMerge = parentMerge;

        for (MergeExpression me : m_expressions) {
            // put replaces, so with duplicate column ids the later expression in the list stays in
            // the index and the clash is logged; two expressions for "amount" leave only the
            // second indexed.
            final MergeExpression otherME = m_columnExpressionIndex.put(me.getColumnId(), me);
            if (otherME != null) {
                getLogger()
                        .error(
                            "#initialize: {} in {} defines multiple expressions for column {}:" +
                                    "\n\t{}\n\t{}",
                            new Object[] { this, parentMerge, me.getColumnId(), me, otherME });
            }
        }
    }

    /**
     * @see com.calbetra.model.RowProvider#buildDependencies(com.calbetra.core.BuildContext, com
     * .ifactory.model.ModelConfiguration, com.calbetra.expression.ExpressionParser)
     */
    @Override
    public void buildDependencies(BuildContext buildContext, ModelConfiguration config, ExpressionParser exprParser) {

        m_condition = ExpressionCompiler.compileExpressionChecked(config, exprParser, m_conditionAttr, true);
        if (m_condition != null) {
            // Registering this provider as a dependent of the condition is what routes condition
            // changes into sourceChanged.
            m_condition.addDependent(this);
        }

        // The loop walks the list, not the index, so a duplicate expression is still built and
        // linked even though getExpression never returns it.
        for (MergeExpression me : m_expressions) {
            try {
                me.buildDependencies(buildContext, config, exprParser);
                // m_parentMerge is set by initialize; if it is still null, this call throws and
                // the catch below logs it for each expression.
                final ExpressionOwner mergeColumn = m_parentMerge.getColumn(me.getColumnId());
                if (mergeColumn != null) {
                    // The merge column becomes a dependent of the expression, so the column is
                    // notified when the expression changes.
                    me.getExpression().addDependent(mergeColumn);
                } else {
                    getLogger()
                            .error(
                                "#buildDependencies: {} in {} defines an expression for column {}," +
                                        " but no such column can be found in the merge table",
                                new Object[] { this, getParentMerge(), me.getColumnId() });
                }
            } catch (Exception e) {
                // A failure for one expression is logged and the loop continues with the next one.
                getLogger().error("problem processing expression {} defined in {} in {}",
                    new Object[] { me, this, getParentMerge(), e });
            }
        }
    }

    protected AbstractMergeTableNode getParentMerge() {
        return m_parentMerge;
    }

    /**
     * Checks the rule condition, returns false if the condition doesn't hold. Returns true if
     * without a condition.
     */
    protected boolean isActive(Document doc, Context context) {
        // Only an exact Boolean.TRUE result counts as active; false, null or any other value makes
        // the provider inactive.
        return m_condition == null || Boolean.TRUE.equals(m_condition.evaluate(doc, context));
    }

    /**
     * @see com.calbetra.model.RowProvider#getExpression(java.lang.String)
     */
    @Override
    public IExpression getExpression(String columnId) {
        final MergeExpression me = m_columnExpressionIndex.get(columnId);
        // Returns null when this provider has no expression for the column; the merge table's
        // getExpression then falls back to the column's own expression.
        return me != null ? me.getExpression() : null;
    }

    /**
     * Responds to change events from this provider's condition by notifying the parent merge
     * table; events from any other source are only logged.
     * 
     * @see com.calbetra.event.Dependent#sourceChanged(com.calbetra.event.ChangeSource,
     * com.calbetra.data.Document, com.calbetra.data.Context,
     * com.calbetra.event.ChangeEvent)
     */
    @Override
    public void sourceChanged(ChangeSource source, Document doc, Context context, ChangeEvent cr) {
        // An identity comparison with the compiled condition, the only source this provider
        // registers with.
        if (source == m_condition) {
            m_parentMerge.conditionChanged(this, doc, context, cr);
        } else {
            getLogger()
                    .debug(
                        "#sourceChanged: {} in {} received a sourceChanged notification event from {}," +
                                " but this is not a supported source for events",
                        new Object[] { this, getParentMerge(), source });
        }
    }

    @Override
    public boolean isRowDependent() {
        return false;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return ToStringFormatter.format(this,
            "condition", m_conditionAttr);
    }

}
