/*
 * Configures a table node whose minimum and maximum entry counts come from expressions read from
 * XML. Each count is evaluated per document and context, with fallbacks when there is no
 * expression or its result is unusable. buildDependencies() compiles the raw attribute strings
 * into expressions and decides whether rows may be inserted locally. It must run before the
 * getters or canInsertRow give configured results. canInsertRow() adds that local-row gate in
 * front of the superclass check.
 */
package com.calbetra.model.jaxb;

import com.calbetra.math.NumberUtils;
import com.calbetra.core.BuildContext;
import com.calbetra.data.GroupException;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ModelConfiguration;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public abstract class AbstractTableNode
        extends AbstractBasicTableNode {

    public static final String NODE_TYPE_NAME = "TABLE";

    public static final int DEFAULT_MIN_ENTRIES = 0;
    /**
     * Used when the max expression yields something that is not a number, which effectively means
     * unbounded.
     */
    public static final int DEFAULT_MAX_ENTRIES = Integer.MAX_VALUE;

    /**
     * Raw expression text from XML. It is compiled into m_minEntries by buildDependencies().
     */
    @XmlElement(name = "minEntries", required = false)
    private String m_minEntriesAttr;
    @XmlTransient
    private IExpression m_minEntries;

    @XmlElement(name = "maxEntries", required = false)
    private String m_maxEntriesAttr;
    @XmlTransient
    private IExpression m_maxEntries;

    /**
     * Optional explicit setting. When absent, buildDependencies() derives the effective flag from
     * the filter list.
     */
    @XmlElement(name = "supportsFullyLocalRows", required = false)
    private Boolean m_supportsFullyLocalRowsAttr;
    @XmlTransient
    private boolean m_supportsFullyLocalRows;

    /**
     * Copies only the raw XML attributes. The compiled expressions and the derived flag stay unset
     * until buildDependencies() runs on the copy.
     */
    protected void copyProperties(AbstractTableNode source) {

        super.copyProperties(source);

        m_minEntriesAttr = source.m_minEntriesAttr;
        m_maxEntriesAttr = source.m_maxEntriesAttr;
        m_supportsFullyLocalRowsAttr = source.m_supportsFullyLocalRowsAttr;
    }

    @Override
    public int getMinEntries(Document document,
                             Context context) {

        // With no compiled expression, the superclass decides the minimum.
        if (m_minEntries != null) {

            Object value = m_minEntries.evaluate(document, context);

            Number min = null;
            try {
                // A value that is not numeric leaves min null, which selects DEFAULT_MIN_ENTRIES
                // below after the error is logged.
                min = NumberUtils.toNumber(value);
            } catch (NumberFormatException e) {
                getLogger().error("table {} has the following expression for its min-entries:\n\t{}\n" +
                                  "This expression evaluated to:\n\t{}\n" +
                                  "which cannot be parsed as a Number => falling back to default {}",
                                  new Object[] {getId(), m_minEntries, value, DEFAULT_MIN_ENTRIES, e});
            }

            if (min != null) {

                // Negative results are clamped. For example, an expression yielding -3 returns 0.
                if (min.intValue() < 0) {
                    getLogger().error("table {} has the following expression for its min-entries:\n\t{}\n" +
                                      "This expression evaluated to:\n\t{}\n" +
                                      "Min-entries cannot be negative => truncating to 0",
                                      new Object[] {getId(), m_minEntries, value});
                    return 0;
                } else {
                    // intValue() drops any fraction for floating types, so 2.7 gives 2.
                    return min.intValue();
                }
            } else {
                return DEFAULT_MIN_ENTRIES;
            }
        } else {
            return super.getMinEntries(document, context);
        }
    }

    @Override
    public int getMaxEntries(Document document,
                             Context context) {

        if (m_maxEntries != null) {

            // Same steps as getMinEntries(): evaluate, convert, clamp negatives to 0, fall back to
            // the default, or defer to super.
            Object value = m_maxEntries.evaluate(document, context);

            Number max = null;
            try {
                max = NumberUtils.toNumber(value);
            } catch (NumberFormatException e) {
                getLogger().error("table {} has the following expression for its max-entries:\n\t{}\n" +
                                  "This expression evaluated to:\n\t{}\n" +
                                  "which cannot be parsed as a Number => falling back to default {}",
                                  new Object[] {getId(), m_maxEntries, value, DEFAULT_MAX_ENTRIES, e});
            }

            if (max != null) {

                // A negative maximum becomes 0, which allows no entries at all.
                if (max.intValue() < 0) {
                    getLogger().error("table {} has the following expression for its max-entries:\n\t{}\n" +
                                      "This expression evaluated to:\n\t{}\n" +
                                      "Max-entries cannot be negative => truncating to 0",
                                      new Object[] {getId(), m_maxEntries, value});
                    return 0;
                } else {
                    return max.intValue();
                }
            } else {
                return DEFAULT_MAX_ENTRIES;
            }
        } else {
            return super.getMaxEntries(document, context);
        }
    }

    @Override
    public void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser) {

        // These must be compiled before the getters are used. Until then the getters defer to the
        // superclass.
        m_minEntries = ExpressionCompiler.compileExpressionChecked(model, parser, m_minEntriesAttr, true);
        m_maxEntries = ExpressionCompiler.compileExpressionChecked(model, parser, m_maxEntriesAttr, true);

        if (m_supportsFullyLocalRowsAttr != null) {
            m_supportsFullyLocalRows = m_supportsFullyLocalRowsAttr;
        } else {
            // Without an explicit attribute, fully local rows are supported only when the table
            // has no filters.
            m_supportsFullyLocalRows = (getFilters().size() == 0);
        }

        // The superclass is built after this class's own fields are set.
        super.buildDependencies(buildContext, model, parser);
    }

    @Override
    public boolean canInsertRow(Document document,
                                Context context,
                                int insertionPosition)
            throws GroupException {

        // When fully local rows are not supported, insertion is refused before the superclass
        // check runs.
        if (!m_supportsFullyLocalRows) {
            return false;
        }

        return super.canInsertRow(document, context, insertionPosition);
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }
}
