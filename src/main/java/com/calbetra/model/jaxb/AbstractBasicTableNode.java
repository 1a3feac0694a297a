/*
 * Models a table as a list of row contexts kept in a ListContainer stored under the table's id in
 * a document group. Insert, append, delete, clear and move each create or remove row groups. They
 * record ContextChange entries in the ChangeEvent, initialize or reset child nodes in the affected
 * row, and propagate to the parent and to every row whose position shifted. When TableFilters are
 * configured, the table mirrors a source table: sourceChanged routes source-table changes and
 * filter-expression changes to incremental row activation, insertion or deletion, or to a full
 * refilter or rebuild. buildDependencies must run after the XML fields are bound, to resolve
 * filters, prototype defaults and the delete-row action.
 */
package com.calbetra.model.jaxb;

import com.calbetra.action.ActionRegistry;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.DataElement;
import com.calbetra.data.Document;
import com.calbetra.data.Group;
import com.calbetra.data.GroupException;
import com.calbetra.data.ListContainer;
import com.calbetra.event.Change;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.ChangeType;
import com.calbetra.event.ContextChange;
import com.calbetra.event.ContextChangeType;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContainerException;
import com.calbetra.model.ContentNode;
import com.calbetra.model.ContextException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.NodeRegistry;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelNode;
import com.calbetra.model.NodeParent;
import com.calbetra.model.action.IModelAction;
import com.calbetra.model.actions.DeleteTableRowAction;
import com.calbetra.text.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public abstract class AbstractBasicTableNode extends AbstractContentNode implements EntryModel {

    /**
     * Property name answered by getProperty with the table's row count, as computed by size(doc,
     * tableContext).
     */
    public static final String PROP_SIZE = "size";
    /**
     * Property name answered by getProperty with a Boolean: true when an effective overflow limit
     * exists and the row count exceeds it.
     */
    public static final String PROP_OVERFLOWN = "overflown";
    /**
     * Property name answered by getProperty with the effective overflow limit, or -1 when that
     * limit is null.
     */
    public static final String PROP_OVERFLOW_INDEX = "overflowIndex";
    /**
     * Used by getEmptyOnDisable whenever the bound field is null, so by default a disabled table
     * reports zero rows and no content.
     */
    protected static final Boolean DEFAULT_EMPTY_ON_DISABLE = true;

    /**
     * Left null when the XML omits it, which lets buildDependencies take the prototype's value and
     * lets getEmptyOnDisable fall back to the default.
     */
    @XmlElement(name="emptyOnDisable", required=false)
    private Boolean m_emptyOnDisable; // null = default
    /**
     * Filters that make this table mirror the rows of a source table. sourceChanged,
     * sourceTableChanged and buildDependencies all iterate this list in order.
     */
    @XmlElements({
        @XmlElement(name="filter", type=TableFilter.class, required=false)})
    private List<TableFilter> m_filters = new ArrayList<TableFilter>();
    /**
     * Row index at which overflow starts. When null, getEffectiveOverflowLimit uses the minimum
     * entry count instead.
     */
    @XmlElement(name="overflowLimit", required=false)
    private Integer m_overflowLimit;
    /**
     * Id of a model action looked up in the build registry. When set, it wins over the
     * confirmation alert and message settings below.
     */
    @XmlElement(name="deleteRowActionId", type=String.class, required=false)
    private String m_deleteRowActionId;
    /**
     * Used only when no deleteRowActionId is set. It makes setupDeleteRowAction build a
     * DeleteTableRowAction that confirms through this alert, and it takes precedence over the
     * message code.
     */
    @XmlElement(name="preDeleteRowConfirmationAlertId", type=String.class, required=false)
    private String m_preDeleteRowConfirmationAlertId;
    @XmlElement(name="preDeleteRowConfirmationMessageCode", type=String.class, required=false)
    private String m_preDeleteRowConfirmationMessageCode;
    /**
     * Resolved during setupDeleteRowAction, either from the registry or built locally. It stays
     * null when nothing is configured, the lookup fails, or the built action rejects its
     * parameters.
     */
    @XmlTransient
    private IModelAction m_deleteRowAction;
    /**
     * Rebuilt by setParent as the parent's keys plus this table's id. It is final, so callers of
     * getContextKeys see later updates through the same set.
     */
    @XmlTransient
    private final Set<String> m_contextKeys = new HashSet<String>(); // computed

    /**
     * Copies the configuration fields from another table node. The filter list is shared by
     * reference, not duplicated. The resolved delete-row action and the context keys are not
     * copied, because buildDependencies and setParent recompute them.
     */
    protected void copyProperties(AbstractBasicTableNode node) {
        m_id = node.m_id;
        m_labelProviderAttr = node.m_labelProviderAttr;
        m_enableAttr = node.m_enableAttr;
        m_ignoreParentEnableAttr = node.m_ignoreParentEnableAttr;
        m_defaultEnableAttr = node.m_defaultEnableAttr;
        m_visibleAttr = node.m_visibleAttr;
        m_visibleInParentAttr = node.m_visibleInParentAttr;
        m_ignoreContentAttr = node.m_ignoreContentAttr;
        m_emptyOnDisable = node.m_emptyOnDisable;
        m_filters = node.m_filters;
        m_overflowLimit = node.m_overflowLimit;
        m_deleteRowActionId = node.m_deleteRowActionId;
        m_preDeleteRowConfirmationAlertId = node.m_preDeleteRowConfirmationAlertId;
        m_preDeleteRowConfirmationMessageCode = node.m_preDeleteRowConfirmationMessageCode;
    }

    /**
     * Returns the live filter list, so changes made by the caller affect this node.
     */
    public List<TableFilter> getFilters() {
        return m_filters;
    }

    /**
     * After the base initialization, creates blank rows at indexes 0 up to the minimum entry
     * count, then propagates once to the parent. For example, with a minimum of 3 it inserts rows
     * at 0, 1 and 2. A failed insert is logged, and the loop goes on with the next index.
     */
    @Override
    protected ChangeEvent innerInitialize(Document doc, Context context) {
        ChangeEvent result = super.innerInitialize(doc, context);
        // honor min entries
        if (getMinEntries(doc, context) > 0) {
            // The minimum is evaluated again on each pass. This base class returns 0, so only
            // subclasses that override getMinEntries reach this loop.
            for (int i = 0; i < getMinEntries(doc, context); i++) {
                try {
                    insertRow(doc, context, i, result);
                } catch (IndexOutOfBoundsException ex) {
                    getLogger().error(
                            "#innerInitialize: error for context:{}", context,
                            ex);
                } catch (ContextException ex) {
                    getLogger().error(
                            "#innerInitialize: error for context:{}", context,
                            ex);
                }
            }
            // A single propagation after all rows exist. Each insertRow has already propagated for
            // its own row.
            propagate(doc, context, result);
        }
        return result;
    }

    /**
     * After the base recalculation, recalculates every child node in each active row's context.
     * getEntryContexts applies emptyOnDisable, so a disabled, pretended-empty table skips its rows
     * entirely.
     */
    @Override
    protected ChangeEvent innerRecalculate(Document doc, Context context) {
        ChangeEvent result = super.innerRecalculate(doc, context);
        // recalculate rows
        for (Context tableContext : getEntryContexts(doc, context)) {
            try {
                for (ModelNode n : getChildren()) {
                    n.recalculate(doc, tableContext);
                }
            } catch (GroupException ex) {
                getLogger().error("missing group, possibly {}", tableContext,
                        ex);
            }
        }
        // Propagates once to the parent after all rows are recalculated.
        propagate(doc, context, result);
        return result;
    }

    /**
     * Returns the row context at a position, or null when the context is insufficient, no list
     * container exists yet, or the lookup fails. The failures are logged rather than thrown.
     */
    @Override
    public Context getEntryContext(Document doc, Context context, int index) {
        try {
            // sufficientContext is inherited. A false result here means the context cannot address
            // this table, so there is nothing to look up.
            if (!sufficientContext(context)) {
                return null;
            }
            ListContainer listContainer = getListContainer(doc, context);
            if (listContainer == null) {
                return null;
            }
            return getEntryContext(listContainer, index);
        } catch (GroupException ex) {
            getLogger().error("context not found: {} for {}", context, getId(),
                    ex);
            return null;
        } catch (ContainerException ex) {
            getLogger().error("invalid list container: {} for {}", context,
                    getId(), ex);
            return null;
        }
    }

    /**
     * Reads the row directly from the container, with no active-only filtering and no
     * emptyOnDisable check. An out-of-range index returns null instead of throwing.
     */
    public Context getEntryContext(ListContainer listContainer, int index) {
        try {
            return listContainer.getItem(index);
        } catch (IndexOutOfBoundsException ioobex) {
            // only error if attempt to access a row not passed the minimum data size
            int minEntries = getMinEntries(listContainer.getGroup().getDocument(),
                    listContainer.getGroup().getContext());
            // For example, with minEntries 0 and index 5 the method returns null silently. With
            // minEntries 2, index 1 is also silent, but index 3 or any negative index is logged.
            if (index < 0 || (index >= minEntries && minEntries > 0)) {
                getLogger().error(
                        "{} {} error getting entry context for value group {}",
                        getClass().getSimpleName(), getId(),
                        listContainer.getGroup(), ioobex);
            }
            return null;
        }
    }

    /**
     * Convenience form: active rows only, and emptyOnDisable is honoured.
     */
    @Override
    public List<Context> getEntryContexts(Document doc, Context context) {
        return getEntryContexts(doc, context, true);
    }

    /**
     * Convenience form that honours emptyOnDisable.
     */
    @Override
    public List<Context> getEntryContexts(Document doc, Context context,
            boolean activeOnly) {
        return getEntryContexts(doc, context, activeOnly, true);
    }

    /**
     * Returns a fresh list in every outcome. On an insufficient context, a missing container or a
     * logged lookup failure the list is empty, so callers can iterate without null checks.
     */
    @Override
    public List<Context> getEntryContexts(Document doc, Context context,
            boolean activeOnly, boolean supportEmpty) {
        // return "empty" result for disabled groups if empty on disable
        try {
            // When supportEmpty is false, a disabled table still exposes its real rows. Filter
            // maintenance relies on this through the overloads that pass activeOnly false.
            if (supportEmpty && pretendEmpty(doc, context)) {
                return new ArrayList<Context>();
            }

            if (sufficientContext(context)) {
                ListContainer listContainer = getListContainer(doc, context);
                if (listContainer != null) {
                    return getEntryContexts(listContainer, activeOnly);
                }
            }
        } catch (GroupException ex) {
            getLogger().error("context not found: {} for {}", context, getId(),
                    ex);
        } catch (ContainerException ex) {
            getLogger().error("invalid list container: {} for {}", context,
                    getId(), ex);
        }
        return new ArrayList<Context>();
    }

    /**
     * activeOnly false includes rows that a filter has deactivated. true returns only rows
     * currently marked active.
     */
    protected List<Context> getEntryContexts(ListContainer listContainer,
            boolean activeOnly) {
        return listContainer.getItemsFiltered(activeOnly);
    }

    /**
     * Casts the element stored under this table's id. A non-list element raises ClassCastException
     * here, and this path does not wrap it.
     */
    protected ListContainer getContextList(Group group) {
        return (ListContainer) group.getElement(getId());
    }

    /**
     * Reaches the container through the inherited getContainer. getListContainer wraps this call
     * to turn cast failures into ContainerException.
     */
    protected ListContainer getContextList(Document doc, Context context)
            throws GroupException {
        return (ListContainer) getContainer(doc, context);
    }

    /**
     * Returns the rows at and after the effective overflow limit, read from the full list
     * regardless of active state. It returns none when the table pretends to be empty or the limit
     * is null or zero. For example, with a limit of 2 and 5 rows, the result holds the rows at 2,
     * 3 and 4.
     */
    @Override
    public List<Context> getOverflowEntryContexts(Document doc,
            Context tableContext) {
        List<Context> overflowRows = new ArrayList<Context>();
        // The limit is taken before the try block, so a failure while computing it is not caught
        // by the GroupException handler below.
        Integer overflowIndex = getEffectiveOverflowLimit(doc, tableContext);
        try {
            // return "empty" result for disabled groups if empty on disable
            if (!pretendEmpty(doc, tableContext) && overflowIndex != null
                    && overflowIndex > 0) {
                ListContainer listContainer = getContextList(doc
                        .getGroup(tableContext));
                if (listContainer != null) {
                    // getItem indexes the full container, so inactive rows past the limit are
                    // included.
                    for (int i = overflowIndex; i < listContainer.size(); i++) {
                        overflowRows.add(listContainer.getItem(i));
                    }
                }
            }
        } catch (GroupException ex) {
            getLogger().error("value group not found: {}", tableContext, ex);
        }
        return overflowRows;
    }

    /**
     * True only when emptyOnDisable is in effect and the table is disabled in this context. size,
     * getEntryContexts, doesHaveContent and rowHasContent use it to hide existing rows without
     * deleting them.
     */
    protected boolean pretendEmpty(Document doc, Context context)
            throws GroupException {
        return (getEmptyOnDisable() && !isEnabled(doc, context));
    }

    @Override
    public Set<String> getContextKeys() {
        return m_contextKeys;
    }

    /**
     * The set is cleared first so that reparenting leaves no keys from the old parent. With a null
     * parent the set stays empty.
     */
    @Override
    public void setParent(NodeParent parent) {
        super.setParent(parent);
        m_contextKeys.clear();
        if (parent != null) {
            m_contextKeys.addAll(parent.getContextKeys());
            m_contextKeys.add(getId());
        }
    }

    /**
     * Creates the table's storage as a list container named by this table's id. getContextList
     * later reads it back under the same id.
     */
    @Override
    protected DataElement createContainer(Group valueGroup) {
        return valueGroup.createListContainer(getId());
    }

    /**
     * Initializes the base node, then each column child with this table as its parent, passing the
     * same first flag down.
     */
    @Override
    public void initializeNode(NodeRegistry registry, NodeParent parent, boolean first) {
        super.initializeNode(registry, parent, first);
        for (ModelNode n : getChildren()) {
            n.initializeNode(registry, this, first);
        }
    }

    /**
     * Order matters here. Filter dependencies are built first, then the base node's. Column
     * dependencies are built with the parser's expression source set to this table's id, and the
     * parser is reset afterwards so later nodes do not inherit that source.
     */
    @Override
    public void buildDependencies(BuildContext conf, ModelConfiguration modCfg,
            ExpressionParser parser) {
        // Each filter receives this table, which lets it tie its expressions to the table.
        for (TableFilter filter : m_filters) {
            filter.buildDependencies(conf, modCfg, parser, this);
        }
        super.buildDependencies(conf, modCfg, parser);
        parser.setExpressionSource(getId());
        buildTableDependencies(conf, modCfg, parser);
        parser.reset();

        // copy properties from the prototype
        AbstractBasicTableNode prototype = modCfg.getPrototype(this,
                AbstractBasicTableNode.class);
        // The prototype fills only fields still null, so values from this node's own XML or from
        // setEmptyOnDisable are kept. The prototype's delete-row action id and overflow limit are
        // not inherited here.
        if (prototype != null) {
            if (m_emptyOnDisable == null) {
                m_emptyOnDisable = prototype.m_emptyOnDisable;
            }
            if (m_preDeleteRowConfirmationAlertId == null) {
                m_preDeleteRowConfirmationAlertId = prototype.m_preDeleteRowConfirmationAlertId;
            }
            if (m_preDeleteRowConfirmationMessageCode == null) {
                m_preDeleteRowConfirmationMessageCode = prototype.m_preDeleteRowConfirmationMessageCode;
            }
        }
        // Runs after the prototype copy, so inherited confirmation alert or message ids already
        // count when choosing the delete-row action.
        setupDeleteRowAction(conf, modCfg, parser);
    }

    /**
     * Chooses the delete-row action. An explicit action id is looked up in the model action
     * registry, and any confirmation ids are then ignored with a warning. Without an id, a
     * confirmation alert or message produces a locally built DeleteTableRowAction. With neither,
     * the action stays unset.
     */
    protected void setupDeleteRowAction(BuildContext conf,
            ModelConfiguration modCfg, ExpressionParser parser) {
        // A failed lookup leaves m_deleteRowAction null and logs an error. A missing registry logs
        // an error and leaves the field untouched.
        if (m_deleteRowActionId != null) {
            ActionRegistry<IModelAction> actReg = conf.getModelActionRegistry();
            if (actReg != null) {
                m_deleteRowAction = actReg.getAction(m_deleteRowActionId);
                if (m_deleteRowAction == null) {
                    getLogger().error(
                            "table '{}' references model action '{}', "
                            + "but no such action can be found in version {}",
                            getId(), m_deleteRowActionId, conf.getVersion());
                }
            } else {
                getLogger().error(
                        "table '{}' references model action '{}', "
                        + "but no such action can be found in version {} => "
                        + "the action cannot be found", getId(),
                        m_deleteRowActionId, conf.getVersion());
            }
            // Builds only the warning text. Whichever confirmation ids are present, the registry
            // action stays in effect.
            if ((m_preDeleteRowConfirmationAlertId != null)
                    || (m_preDeleteRowConfirmationMessageCode != null)) {
                String dbgArg = null;
                if (m_preDeleteRowConfirmationAlertId != null) {
                    if (m_preDeleteRowConfirmationMessageCode != null) {
                        dbgArg = ", a preDeleteRowConfirmationAlertId and a "
                                + "preDeleteRowConfirmationMessageCode";
                    } else {
                        dbgArg = " and a preDeleteRowConfirmationAlertId";
                    }
                } else {
                    dbgArg = " and a preDeleteRowConfirmationMessageCode";
                }
                getLogger().warn(
                        "table '{}' has a deleteRowActionId{} but these "
                        + "are mutually exclusive: only one of them will "
                        + "can be set.The action ('{}') will be used and the "
                        + "rest ignored", getId(), dbgArg, m_deleteRowActionId);
            }
        } else if ((m_preDeleteRowConfirmationAlertId != null)
                || (m_preDeleteRowConfirmationMessageCode != null)) {
            // the table is configured with no delete-row action, but with 
            // at least one of the alert or message ids. In this case, we use 
            // the standard model action provided for this.
            m_deleteRowAction = new DeleteTableRowAction();
            // Parameters for the built action: the table id, forceClose false, the confirmation id
            // as decisionContinue, and whether that id names an alert.
            Map<String, String> params = new HashMap<String, String>();
            params.put("table", getId());
            params.put("forceClose", Boolean.toString(false));
            // When both ids are set, the alert wins: decisionContinue takes the alert id,
            // decisionContinueIsAlert becomes "true", and a warning reports that the message code
            // is ignored.
            boolean isDecisionContinueAlert = false;
            String decisionContinue = null;
            if (m_preDeleteRowConfirmationAlertId != null) {
                isDecisionContinueAlert = true;
                decisionContinue = m_preDeleteRowConfirmationAlertId;
                if (m_preDeleteRowConfirmationMessageCode != null) {
                    getLogger().warn(
                            "table '{}' has a preDeleteRowConfirmationAlertId "
                            + "and a preDeleteRowConfirmationMessageCode but "
                            + "these are mutually exclusive: only one of them "
                            + "will can be set.The alert ('{}') will be used "
                            + "and the message ('{}') will be ignored", 
                            getId(), m_preDeleteRowConfirmationAlertId, 
                            m_preDeleteRowConfirmationMessageCode);
                }
            } else {
                decisionContinue = m_preDeleteRowConfirmationMessageCode;
            }
            params.put("decisionContinue", decisionContinue);
            params.put("decisionContinueIsAlert", 
                    Boolean.toString(isDecisionContinueAlert));
            // The action is prepared against the model configuration only when it accepts the
            // parameters.
            if (m_deleteRowAction.supportsParameters(params)) {
                m_deleteRowAction.applyParameters(params);
                m_deleteRowAction.prepare(modCfg, parser);
            } else {
                // A rejected parameter set leaves the table with no delete-row action at all.
                m_deleteRowAction = null;
            }
        }
    }

    /**
     * Builds each column child's dependencies. buildDependencies calls this while the parser's
     * expression source is this table's id.
     */
    protected void buildTableDependencies(BuildContext conf,
            ModelConfiguration modCfg, ExpressionParser parser) {
        for (ModelNode n : getChildren()) {
            n.buildDependencies(conf, modCfg, parser);
        }
    }

    /**
     * Position of a row among all stored items, or -1 when the container does not exist yet. The
     * index comes from the container's own indexOf.
     */
    @Override
    public int indexOf(Document doc, Context tableContext, Context rowContext)
            throws ContainerException, GroupException {
        ListContainer listContainer = getListContainer(doc, tableContext);
        if (listContainer != null) {
            return listContainer.indexOf(rowContext);
        }
        return -1;
    }

    /**
     * Like the three-argument form, except that activeOnly chooses whether the position counts
     * only active rows or all rows.
     */
    public int indexOf(Document doc, Context tableContext,
            Context rowContext, boolean activeOnly) throws ContainerException,
            GroupException {
        ListContainer listContainer = getListContainer(doc, tableContext);
        if (listContainer != null) {
            return listContainer.indexOfWithFlag(rowContext, activeOnly);
        }
        return -1;
    }

    /**
     * Scans the rows linearly and returns the position, counted in the activeOnly view, of the
     * first row whose context state names externalContext as its source. It returns -1 for a null
     * externalContext, a missing container, or no match.
     */
    protected int indexOfSourceContext(Document doc, Context context,
            Context externalContext, boolean activeOnly)
            throws ContainerException, GroupException {
        if (externalContext == null) {
            return -1;
        }
        ListContainer listContainer = getListContainer(doc, context);
        if (listContainer != null) {
            List<Context> rowContexts = listContainer.getItemsFiltered(activeOnly);
            for (int i = 0; i < rowContexts.size(); i++) {
                // The source context is set by insertRow for rows created from another table's
                // rows, so only filter-created rows can match here.
                if (externalContext.equals(doc.getContextState(rowContexts.get(i)).getSourceContext())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same scan as indexOfSourceContext, but returns the matching local row context itself, or
     * null.
     */
    protected Context getLocalRowContext(Document doc, Context tableContext,
            Context externalContext, boolean activeOnly)
            throws ContainerException, GroupException {
        if (externalContext == null) {
            return null;
        }
        ListContainer listContainer = getListContainer(doc, tableContext);
        if (listContainer != null) {
            List<Context> rowContexts = listContainer.getItemsFiltered(activeOnly);
            for (int i = 0; i < rowContexts.size(); i++) {
                Context localRowContext = rowContexts.get(i);
                if (externalContext.equals(doc.getContextState(localRowContext).getSourceContext())) {
                    return localRowContext;
                }
            }
        }
        return null;
    }

    /**
     * Turns any ClassCastException or other runtime failure while reading the container into a
     * logged ContainerException. GroupException passes through unchanged.
     */
    @Override
    public ListContainer getListContainer(Document doc, Context tableContext)
            throws ContainerException, GroupException {
        try {
            return getContextList(doc, tableContext);
        } catch (ClassCastException cce) {
            getLogger().error("unsupported list container: {} for {}",
                    tableContext, getId(), cce);
            throw new ContainerException(cce);
        } catch (RuntimeException re) {
            getLogger().error("unexpected exception: {} for {}", tableContext,
                    getId(), re);
            throw new ContainerException(re);
        }
    }

    /**
     * Appends a row with no source context, placing it at the index given by size.
     */
    @Override
    public Context appendRow(Document doc, Context tableContext,
            ChangeEvent result) throws ContextException, GroupException {
        return appendRow(doc, tableContext, null, result);
    }

    /**
     * The insertion index is size(doc, tableContext). That counts active rows only, and it is 0
     * when the table pretends to be empty.
     */
    public Context appendRow(Document doc, Context tableContext,
            Context externalContext, ChangeEvent result)
            throws ContextException, GroupException {
        return insertRow(doc, tableContext, externalContext,
                size(doc, tableContext), result);
    }

    /**
     * Inserts a row with no source context.
     */
    @Override
    public Context insertRow(Document doc, Context tableContext, int index,
            ChangeEvent result) throws ContextException,
            IndexOutOfBoundsException {
        return insertRow(doc, tableContext, null, index, result);
    }

    /**
     * Returns the new row, or null when the container already holds the maximum number of items,
     * counted over all items. It throws ContextException when the context is insufficient or a
     * group operation fails. The container is created on demand.
     */
    protected Context insertRow(Document doc, Context tableContext,
            Context externalContext, int index, ChangeEvent result)
            throws ContextException, IndexOutOfBoundsException {
        if (sufficientContext(tableContext)) {
            try {
                ListContainer listContainer = (ListContainer) getOrCreateContainer(
                        doc, tableContext);
                // For example, with a maximum of 3 and three stored rows, active or not, the
                // method returns null and changes nothing.
                if (listContainer.size() >= getMaxEntries(doc, tableContext)) {
                    // max entries: cannot append anymore rows
                    return null;
                }
                // The new row context is obtained from the container through newItemContext(tableContext).
                // It becomes part of the list only at setItem below, after its group exists.
                Context rowContext = listContainer.newItemContext(tableContext);
                // set the external context, if any:
                if (externalContext != null) {
                    // The source context is recorded before the row joins the list.
                    // getLocalRowContext, indexOfSourceContext and canDeleteRow later read it.
                    doc.getContextState(rowContext).setSourceContext(externalContext);
                }
                // create row group:
                doc.createGroup(rowContext);
                // The row group already exists at this point, so any code reached through the list
                // sees a complete row.
                listContainer.setItem(index, rowContext);
                if (result != null) {
                    result.addChange(new ContextKey(tableContext, getId()), new ContextChange(
                            ContextChangeType.ADDED, rowContext));
                }
                // propagate change to parent
                propagate(doc, tableContext, result);
                // Children are initialized in the new row only after the parent propagation and
                // the ADDED change. They receive the same ChangeEvent.
                for (ModelNode n : getChildren()) {
                    n.initialize(doc, rowContext, result);
                }

                // propagate to all rows below
                for (int i = index + 1; i < listContainer.size(); i++) {
                    Context r = listContainer.getItem(i);
                    propagate(doc, r, result, true);
                }
                return rowContext;
            } catch (GroupException ex) {
                // The GroupException is replaced by a ContextException without its cause.
                throw new ContextException();
            }
        }
        throw new ContextException();
    }

    /**
     * True when the context is sufficient, index lies between 0 and size inclusive, and size is
     * below the maximum. For example, with 2 rows and no maximum, indexes 0, 1 and 2 are allowed.
     * Size here counts active rows and honours emptyOnDisable.
     */
    @Override
    public boolean canInsertRow(Document doc, Context tableContext, int index)
            throws GroupException {
        int size = size(doc, tableContext);
        return sufficientContext(tableContext) && index >= 0
                && index <= size && size < getMaxEntries(doc, tableContext);
    }

    /**
     * Active rows only, honouring emptyOnDisable.
     */
    @Override
    public int size(Document doc, Context tableContext) throws GroupException {
        return size(doc, tableContext, true);
    }

    /**
     * Always counts active rows. supportEmpty only decides whether emptyOnDisable applies.
     */
    @Override
    public int size(Document doc, Context tableContext, boolean supportEmpty)
            throws GroupException {
        return size(doc, tableContext, true, supportEmpty);
    }

    /**
     * Returns 0 for a pretended-empty table, an insufficient context, a missing container, or a
     * logged container failure. Otherwise it returns the container's count for the chosen view.
     */
    @Override
    public int size(Document doc, Context tableContext, boolean activeOnly,
            boolean supportEmpty) throws GroupException {
        // return 0 for disabled groups if empty on disable
        if (supportEmpty && pretendEmpty(doc, tableContext)) {
            return 0;
        }

        if (sufficientContext(tableContext)) {
            try {
                ListContainer listContainer = getListContainer(doc, tableContext);
                if (listContainer == null) {
                    return 0;
                }
                return listContainer.countItems(activeOnly);
            } catch (ContainerException e) {
                getLogger().error("invalid container: {} for {}", tableContext,
                        getId(), e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Answers the three table properties and delegates every other name to the base node. For
     * example, with an overflow limit of 2 and 3 rows, overflown is true and overflowIndex is 2.
     * With no limit and a minimum of 0, overflown becomes true as soon as a row exists.
     */
    @Override
    public Object getProperty(Document doc, Context tableContext, String name)
            throws GroupException {
        if (PROP_SIZE.equals(name)) {
            return size(doc, tableContext);
        }
        if (PROP_OVERFLOWN.equals(name)) {
            Integer overflowIndex = getEffectiveOverflowLimit(doc,
                    tableContext);
            return (overflowIndex != null && size(doc, tableContext) > overflowIndex);
        }
        if (PROP_OVERFLOW_INDEX.equals(name)) {
            Integer overflowIndex = getEffectiveOverflowLimit(doc,
                    tableContext);
            return overflowIndex == null ? -1 : overflowIndex;
        }
        return super.getProperty(doc, tableContext, name);
    }

    /**
     * Deletes a row by its context, locating it in the activeOnly view so that the index matches
     * the view used by the index-based delete. It returns the deleted row, or null when the row is
     * not found or the index turns out to be out of range.
     */
    public Context deleteRow(Document doc, Context tableContext,
            Context rowContext, ChangeEvent result, boolean activeOnly)
            throws ContextException, GroupException, ConstraintsException,
            ContainerException {
        int index = indexOf(doc, tableContext, rowContext, activeOnly);
        if (index >= 0) {
            try {
                return deleteRow(doc, tableContext, index, result, activeOnly);
            } catch (IndexOutOfBoundsException ex) {
                getLogger()
                        .error(
                        "#deleteRow: error for tableContext:{} - rowContext:{} - onlyActive:{}",
                        tableContext, rowContext,
                        activeOnly, ex);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns true when the row was found among all items and the deletion returned a row. The
     * index-based call it makes works in the active-only view.
     */
    @Override
    public boolean deleteRow(Document doc, Context tableContext,
            Context rowContext, ChangeEvent result)
            throws ContainerException, ContextException, GroupException,
            ConstraintsException {
        int index = indexOf(doc, tableContext, rowContext);
        if (index >= 0) {
            return deleteRow(doc, tableContext, index, result) != null;
        }
        return false;
    }

    /**
     * Counts the index among active rows.
     */
    @Override
    public Context deleteRow(Document doc, Context tableContext, int index,
            ChangeEvent result) throws ContextException, GroupException,
            ConstraintsException, IndexOutOfBoundsException {
        return deleteRow(doc, tableContext, index, result, true);
    }

    /**
     * Removes the row at index in the chosen view. Nested tables inside the row are removed first,
     * then the row itself, then the row group. The REMOVED change is recorded. If the count drops
     * below the minimum, a blank row is appended. The parent and the rows from index onward are
     * then propagated. The deleted row context is returned.
     */
    public Context deleteRow(Document doc, Context tableContext, int index,
            ChangeEvent result, boolean activeOnly) throws ContextException,
            GroupException, ConstraintsException, IndexOutOfBoundsException {
        if (sufficientContext(tableContext)) {
            try {
                ListContainer listContainer = getContextList(doc, tableContext);
                if (listContainer == null) {
                    throw new IndexOutOfBoundsException();
                }
                // getItemFrom and removeItem use the same activeOnly flag, so the context read
                // here is the one that gets removed.
                Context rowContext = listContainer.getItemFrom(index, activeOnly);
                // Nested tables are cleared before the row group is removed, so their rows and
                // groups do not outlive this row.
                deleteDescendantContexts(doc, rowContext);
                // delete row group:
                listContainer.removeItem(index, activeOnly);
                doc.removeGroup(rowContext);
                if (result != null) {
                    result.addChange(new ContextKey(tableContext, getId()), new ContextChange(
                            ContextChangeType.REMOVED, rowContext));
                }
                // honor min entries
                int size = listContainer.countItems(activeOnly);
                // For example, with a minimum of 2 and two rows, deleting index 0 leaves a count
                // of 1. A blank row is then inserted at index 1, so the table keeps 2 rows.
                if (size < getMinEntries(doc, tableContext)) {
                    insertRow(doc, tableContext, size, result);
                }
                // propagate change to parent
                propagateChanges(doc, tableContext, listContainer, index, result,
                        activeOnly);
                // This second pass walks the full list from index, while propagateChanges above
                // walked the activeOnly view.
                for (int i = index; i < listContainer.size(); i++) {
                    Context r = listContainer.getItem(i);
                    propagate(doc, r, result, true);
                }
                return rowContext;
            } catch (GroupException ex) {
                throw new ContextException();
            }
        } else {
            throw new ContextException(getId(), tableContext);
        }
    }

    /**
     * Null unless setupDeleteRowAction resolved or built an action during buildDependencies.
     */
    @Override
    public IModelAction getDeleteRowAction() {
        return m_deleteRowAction;
    }

    /**
     * Checks index against size, which counts active rows and honours emptyOnDisable. It then
     * applies the row rule to the context found at that position of the full list.
     */
    @Override
    public boolean canDeleteRow(Document doc, Context tableContext, int index)
            throws GroupException {
        if (sufficientContext(tableContext)) {
            int size = size(doc, tableContext);
            if (index >= 0 && index < size) {
                Context rowContext = getEntryContext(doc, tableContext, index);
                return canDeleteRow(doc, tableContext, rowContext);
            }
        }
        return false;
    }

    /**
     * A row can be deleted only when it has no source context. Rows created by a filter from
     * another table's rows are therefore never deleted through this check. A null row or an
     * insufficient context also gives false.
     */
    @Override
    public boolean canDeleteRow(Document doc, Context tableContext,
            Context rowContext) throws GroupException {
        if (sufficientContext(tableContext)) {
            if (rowContext != null) {
                return doc.getContextState(rowContext).getSourceContext() == null;
            }
        }
        return false;
    }

    /**
     * Propagates to the parent, then to each row from index to the end of the activeOnly view,
     * passing true so rows know their position may have changed.
     */
    protected void propagateChanges(Document doc, Context tableContext,
            ListContainer listContainer, int index, ChangeEvent result,
            boolean activeOnly) {
        propagate(doc, tableContext, result);
        // propagate to all rows below
        int size = listContainer.countItems(activeOnly);
        for (int i = index; i < size; i++) {
            Context r = listContainer.getItemFrom(i, activeOnly);
            propagate(doc, r, result, true);
        }
    }

    /**
     * Resets the row without removing it. Plain value children are reset with INTERNAL update
     * flags. Nested tables are cleared, keeping their own minimum rows. Other child kinds are left
     * as they are. The parent is propagated afterwards.
     */
    @Override
    public void clearRow(Document doc, Context tableContext,
            Context rowContext, ChangeEvent result) throws ContextException,
            GroupException {
        if (sufficientContext(tableContext)) {
            // reset child nodes
            for (ModelNode n : getChildren()) {
                // The child is reset through the node that the model registers under the child's
                // id, not through the child reference itself.
                if (n instanceof ModelInstance) {
                    ModelInstance bn = (ModelInstance) getModel().getNode(
                            n.getId());
                    try {
                        bn.resetValue(doc, rowContext, result,
                                ModelInstance.UpdateFlags.INTERNAL);
                    } catch (ConstraintsException ex) {
                        getLogger().error(
                                "#clearRow: on node {}{}", bn, rowContext, ex);
                    }
                } else if (n instanceof EntryModel) {
                    // clearAll on the nested table keeps its minimum rows and deletes the rest.
                    EntryModel nested = (EntryModel) n;
                    nested.clearAll(doc, rowContext, result);
                }
            }
            // propagate change to parent
            propagate(doc, tableContext, result);
        } else {
            throw new ContextException(getId(), tableContext);
        }
    }

    /**
     * Finds the row at index in the full list and clears it. A missing container throws
     * IndexOutOfBoundsException, and an out-of-range index surfaces from getItem.
     */
    @Override
    public void clearRow(Document doc, Context tableContext, int index,
            ChangeEvent result) throws ContextException, GroupException,
            IndexOutOfBoundsException {
        if (sufficientContext(tableContext)) {
            try {
                ListContainer listContainer = getContextList(doc, tableContext);
                if (listContainer == null) {
                    throw new IndexOutOfBoundsException();
                }
                Context rowContext = listContainer.getItem(index);
                clearRow(doc, tableContext, rowContext, result);
            } catch (GroupException ex) {
                throw new ContextException();
            }
        } else {
            throw new ContextException(getId(), tableContext);
        }
    }

    /**
     * Brings the table back to its minimum. The first minEntries rows are cleared in place, and
     * every row beyond them is deleted. For example, with a minimum of 2 and 5 rows, all active,
     * rows 0 and 1 are cleared and index 2 is deleted three times. The parent is propagated even
     * when no container exists.
     */
    @Override
    public void clearAll(Document doc, Context tableContext,
            ChangeEvent result) throws ContextException, GroupException {
        if (sufficientContext(tableContext)) {
            try {
                ListContainer listContainer = getContextList(doc, tableContext);
                if (listContainer != null) {
                    // clear rows from 0 to min entries
                    int minEntries = getMinEntries(doc, tableContext);
                    // With no container, neither loop runs. A minimum greater than the row count
                    // would make clearRow throw for the missing rows.
                    for (int index = 0; index < minEntries; index++) {
                        // reset child nodes
                        clearRow(doc, tableContext, index, result);
                    }
                    // deleted rows from min entries
                    try {
                        // Deleting at index minEntries repeatedly removes the tail one row at a
                        // time, since each removal shifts the next row into that position.
                        while (listContainer.size() > minEntries) {
                            deleteRow(doc, tableContext, minEntries, result);
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        getLogger().error(
                                "#clearAll: on table {}{}", getId(),
                                tableContext, ex);
                    } catch (ConstraintsException ex) {
                        getLogger().error(
                                "#clearAll: on table {}{}", getId(),
                                tableContext, ex);
                    }
                }
                // propagate change to parent
                propagate(doc, tableContext, result);
            } catch (GroupException ex) {
                throw new ContextException();
            }
        } else {
            throw new ContextException(getId(), tableContext);
        }
    }

    /**
     * Removes every row and nested table without recording changes, propagating, or honouring the
     * minimum, so the table can be left with zero rows. deleteDescendantContexts uses it for
     * nested tables inside a row being deleted.
     */
    @Override
    public void deleteAll(Document doc, Context tableContext)
            throws ContextException, GroupException {
        if (sufficientContext(tableContext)) {
            try {
                ListContainer listContainer = getContextList(doc, tableContext);
                if (listContainer != null) {
                    // All row groups are removed first, then the list is emptied from the front.
                    for (Context rowContext : listContainer.getItems()) {
                        deleteDescendantContexts(doc, rowContext);
                        // delete rows
                        doc.removeGroup(rowContext);
                    }
                    while (listContainer.size() > 0) {
                        listContainer.removeAt(0);
                    }
                }
            } catch (GroupException ex) {
                throw new ContextException();
            }
        } else {
            throw new ContextException(getId(), tableContext);
        }
    }

    /**
     * Deletes rows that are deletable and have no content, but never so many that the table falls
     * below its minimum. Returns true if any deletion succeeded. For example, with a minimum of 1
     * and four empty rows, only three are collected and deleted.
     */
    @Override
    public boolean deleteEmptyRows(Document doc, Context tableContext,
            ChangeEvent result) throws ContextException {
        boolean deleted = false;
        if (sufficientContext(tableContext)) {
            try {
                ListContainer listContainer = getContextList(doc, tableContext);
                if (listContainer != null) {
                    List<Context> emptyRows = null;
                    // The surplus is counted over all stored items. When it is zero or negative,
                    // nothing is collected.
                    int minSurplus = listContainer.size()
                            - getMinEntries(doc, tableContext);
                    if (minSurplus > 0) {
                        for (Context rowContext : listContainer.getItems()) {
                            if (canDeleteRow(doc, tableContext, rowContext)
                                    && !rowHasContent(doc, rowContext)) {
                                emptyRows = DataUtils.addToList(emptyRows,
                                        rowContext);
                                // Collection stops once the number of candidates equals the
                                // surplus. Rows further down the list are not examined.
                                if (emptyRows.size() >= minSurplus) {
                                    // empty rows up to minimum row were 
                                    // discovered: the only thing we can do at 
                                    // this point is delete all of them: honor 
                                    // the minimum
                                    break;
                                }
                            }
                        }
                    }
                    // No deletion happens unless at least one candidate was collected.
                    if (emptyRows != null) {
                        for (Context rowContext : emptyRows) {
                            try {
                                // Deletability is checked again for each candidate because
                                // deleting earlier rows can propagate changes to the remaining
                                // rows.
                                if (canDeleteRow(doc, tableContext, rowContext)) {
                                    deleted |= deleteRow(doc, tableContext,
                                            rowContext, result);
                                }
                            } catch (IndexOutOfBoundsException ex) {
                                getLogger().error(
                                        "#deleteEmptyRows: on table {}{}", getId(), tableContext, ex);
                            } catch (ConstraintsException ex) {
                                getLogger().error(
                                        "#deleteEmptyRows: on table {}{}", getId(), tableContext, ex);
                            } catch (ContainerException ex) {
                                getLogger().error(
                                        "#deleteEmptyRows: on table {}{}", getId(), tableContext, ex);
                            }
                        }
                    }
                }
                // propagate change to parent
                propagate(doc, tableContext, result);
            } catch (GroupException ex) {
                throw new ContextException();
            }
        } else {
            throw new ContextException(getId(), tableContext);
        }
        return deleted;
    }

    /**
     * Clears every nested table in the row's context before the row is removed. Failures are
     * logged so that removal of the row itself still goes ahead.
     */
    private void deleteDescendantContexts(Document doc, Context rowContext) {
        // delete any descendant contexts
        for (ModelNode n : getChildren()) {
            try {
                // Only EntryModel children own rows of their own, so other column kinds need no
                // cleanup.
                if (n instanceof EntryModel) {
                    ((EntryModel) n).deleteAll(doc, rowContext);
                }
            } catch (ContextException ex) {
                getLogger().error("#deleteDescendantContexts: error for context:{}", rowContext, ex);
            } catch (GroupException ex) {
                getLogger().error("#deleteDescendantContexts: error for context:{}", rowContext, ex);
            }
        }
    }
    
    /**
     * Moves a row within the full list, checking both indexes against the full stored size. The
     * destination index applies after the source row has been taken out. The MOVED change is
     * recorded, and every row whose position may have changed is propagated.
     */
    @Override
    public void moveRow(Document doc, Context tableContext, int srcIndex,
            int dstIndex, ChangeEvent result) throws ContextException,
            GroupException, IndexOutOfBoundsException {
        if (sufficientContext(tableContext)) {
            try {
                ListContainer listContainer = getContextList(doc, tableContext);
                if (listContainer == null) {
                    throw new IndexOutOfBoundsException("size: 0");
                }
                int size = listContainer.size();
                // Both bounds use the full stored size, unlike canMoveRow, which uses the active,
                // emptyOnDisable-aware size.
                if (srcIndex < 0 || srcIndex >= size) {
                    throw new IndexOutOfBoundsException("srcIndex: " + srcIndex
                            + "size: " + size);
                }
                if (dstIndex < 0 || dstIndex >= size) {
                    throw new IndexOutOfBoundsException("dstIndex: " + dstIndex
                            + "size: " + size);
                }
                // The row group and its values stay in place. Only the reference in the list
                // changes position.
                Context rowContext = listContainer.getItem(srcIndex);
                // remove/insert row reference container:
                listContainer.removeAt(srcIndex);
                listContainer.setItem(dstIndex, rowContext);
                if (result != null) {
                    result.addChange(new ContextKey(tableContext, getId()), new ContextChange(
                            ContextChangeType.MOVED, rowContext));
                }
                // propagate change to parent
                propagate(doc, tableContext, result);
                // Only rows between the two indexes change position. For example, moving index 1
                // to index 3 propagates rows 1, 2 and 3.
                int minIndex = Math.min(srcIndex, dstIndex);
                int maxIndex = Math.max(srcIndex, dstIndex);
                for (int i = minIndex; i <= maxIndex; i++) {
                    Context r = listContainer.getItem(i);
                    propagate(doc, r, result, true);
                }
            } catch (GroupException ex) {
                throw new ContextException();
            }
        } else {
            throw new ContextException(getId(), tableContext);
        }
    }

    /**
     * Requires a sufficient context and both indexes within the size that counts active rows and
     * honours emptyOnDisable.
     */
    @Override
    public boolean canMoveRow(Document doc, Context tableContext,
            int srcIndex, int dstIndex) throws GroupException {
        int size = size(doc, tableContext);
        return sufficientContext(tableContext) && srcIndex >= 0
                && srcIndex < size && dstIndex >= 0 && dstIndex < size;
    }

    /**
     * An unset value falls back to the default, which is true.
     */
    @Override
    public boolean getEmptyOnDisable() {
        return (m_emptyOnDisable == null ? DEFAULT_EMPTY_ON_DISABLE
                : m_emptyOnDisable);
    }

    /**
     * Once set, buildDependencies no longer fills this value from the prototype.
     */
    @Override
    public void setEmptyOnDisable(boolean value) {
        m_emptyOnDisable = value;
    }

    /**
     * The raw configured limit, which may be null. getEffectiveOverflowLimit supplies the
     * fallback.
     */
    public Integer getOverflowLimit() {
        return m_overflowLimit;
    }

    /**
     * For example, with no configured limit and a minimum of 3, overflow starts at index 3. A
     * configured limit of 5 wins over the minimum.
     */
    @Override
    public Integer getEffectiveOverflowLimit(Document doc, Context context) {
        return (getOverflowLimit() == null ? getMinEntries(doc, context)
                : getOverflowLimit());
    }

    /**
     * The base table has no minimum. Initialization, deletion, clearing and the overflow fallback
     * all read this value, so subclasses change all of them by overriding it.
     */
    @Override
    public int getMinEntries(Document doc, Context context) {
        return 0;
    }

    /**
     * With Integer.MAX_VALUE the maximum check in insertRow never triggers for a real list.
     */
    @Override
    public int getMaxEntries(Document doc, Context context) {
        return Integer.MAX_VALUE;
    }

    /**
     * A missing container is accepted because insertRow creates it on demand.
     */
    @Override
    protected boolean checkContainerType(DataElement container) {
        return (container == null || container instanceof ListContainer);
    }

    /**
     * True when any stored row, active or not, has content. It returns false for a pretended-empty
     * table or a missing container, and throws GroupException wrapping a ContextException when the
     * context is insufficient.
     */
    @Override
    protected boolean doesHaveContent(Document doc, Context context)
            throws GroupException {
        if (sufficientContext(context)) {
            // return content-less for disabled groups if empty on disable
            if (pretendEmpty(doc, context)) {
                return false;
            }

            ListContainer listContainer = getContextList(doc, context);
            if (listContainer != null) {
                for (Context rowContext : listContainer.getItems()) {
                    if (rowHasContent(doc, rowContext)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            throw new GroupException(new ContextException(getId(), context));
        }
    }

    /**
     * Removes this table's id attribute from the row context to get the table context for the
     * emptyOnDisable check, then reports content when any ContentNode column has content in that
     * row.
     */
    @Override
    public boolean rowHasContent(Document doc, Context rowContext)
            throws GroupException {
        // return content-less for disabled groups if empty on disable
        if (pretendEmpty(doc, rowContext.withoutAttribute(getId()))) {
            return false;
        }

        // Only columns that are ContentNode count. Other children never make a row non-empty.
        for (ModelNode n : getChildren()) {
            if (n instanceof ContentNode) {
                if (((ContentNode) n).hasContent(doc, rowContext)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when columnId names a node whose parent is this very table and that node reports
     * itself visible in the parent. An unknown id returns false silently, while a node belonging
     * elsewhere is logged.
     */
    @Override
    public boolean isColumnVisible(Document doc, Context tableContext,
            String columnId) throws GroupException {
        ModelNode n = getModel().getNode(columnId);
        if (n != null) {
            // Compares references, so a node with the same id under another parent is rejected.
            if (n.getParent() == this) {
                return n.isVisibleInParent(doc, tableContext);
            }
            getLogger().error(
                    "'{}' is not a column of '{}' in model {}",
                    columnId, getId(), getModel().getMajorVersion());
        }
        return false;
    }

    /**
     * Routes change notifications. When the enable source reports the table disabled, the base
     * handling runs once and every filter refreshes from its source table. Otherwise the first
     * filter whose source table matches is refreshed, or the first filter whose expression matches
     * re-evaluates one source row. The base handling then runs unless it already has.
     */
    @Override
    public void sourceChanged(ChangeSource source, Document doc,
            Context context, ChangeEvent result) {
        boolean skipDefault = false;
        boolean disabled = false;

        // Only the disabling direction is handled here. Enabling falls through to the default
        // handling at the end.
        if (source == m_enable) {
            try {
                if (!isEnabled(doc, context)) {
                    // propagate to children
                    super.sourceChanged(source, doc, context, result);
                    skipDefault = true;
                    disabled = !isEnabled(doc, context);
                }
            } catch (GroupException ggex) {
                getLogger().error(
                        "#sourceChanged: error for context:{}", context, ggex);
            }
        }

        // Filters are tried in list order. The loop stops after the first match unless the table
        // was just disabled, in which case every filter is refreshed.
        for (TableFilter filter : m_filters) {
            // The disabled flag makes every filter refresh from its source table, whatever the
            // source actually was.
            if (disabled || source == filter.getSourceTable()) {
                sourceTableChanged(filter, doc, context, result);
                if (!disabled) {
                    break;
                }
            } else if (filter.getFilter() != null
                    && source == filter.getFilter()) {
                // For a filter-expression change, context is a source row. Removing the source
                // table's id attribute yields the table context that this filtered table shares.
                Context tableContext = context.withoutAttribute(filter
                        .getSourceTableId());
                applyFilterToRow(filter, doc, tableContext, context, result);
                break;
            }
        }
        // Prevents the base handler from running twice when it already ran for the disabled case.
        if (!skipDefault) {
            super.sourceChanged(source, doc, context, result);
        }
    }

    /**
     * Applies the source table's recorded row changes incrementally. Additions and activation
     * changes re-evaluate the affected source rows, removals delete the mirrored rows, and a move
     * rebuilds the whole table. When no changes are recorded for the source table, or result is
     * null, the table is fully refiltered.
     */
    protected void sourceTableChanged(TableFilter filter, Document doc,
            Context tableContext, ChangeEvent result) {
        Set<Change> changes = null;
        if (result != null) {
            ContextKey sourceKey = new ContextKey(tableContext,
                    filter.getSourceTableId());
            changes = result.getChanges(sourceKey);
        }
        // For a null result, changes stays null, so the full reload path runs.
        if (changes == null) {
            // full reload
            refilterSourceTable(filter, doc, tableContext, result);
        } else {
            for (Change change : changes) {
                ChangeType type = change.getType();
                if (type instanceof ContextChangeType) {
                    // Unrecognized context change types and non-context change types are logged
                    // and skipped. Other changes in the set are still processed.
                    switch ((ContextChangeType) type) {
                        case ADDED:
                        case ACTIVATION_CHANGED:
                            for (Context srcRowContext : change.getContexts()) {
                                applyFilterToRow(filter, doc, tableContext,
                                        srcRowContext, result);
                            }
                            break;
                        case REMOVED:
                            for (Context srcRowContext : change.getContexts()) {
                                deleteFilteredRow(filter, doc, tableContext,
                                        srcRowContext, result);
                            }
                            break;
                        // A move is not reapplied incrementally. updateFilterTable clears the
                        // table and re-evaluates every source row so the order follows the source.
                        case MOVED:
                            updateFilterTable(filter, doc, tableContext, result);
                            break;
                        default:
                            getLogger().error(
                                    "#sourceTableChanged: unknown {}: {}",
                                    ChangeType.class.getSimpleName(), type);
                    }
                } else {
                    getLogger().error(
                            "#sourceTableChanged: tableContext:{} - unknown {}: {}",
                            tableContext, ChangeType.class.getSimpleName(), type);
                }
            }
        }
    }

    /**
     * Re-evaluates every source row, active or not, and collects the local rows that remain. It
     * then deletes local rows outside that set whose context state's changed attribute equals the
     * source table's id, so other rows are left alone. The first failure stops the pass and is
     * logged.
     */
    protected void refilterSourceTable(TableFilter filter, Document doc,
            Context tableContext, ChangeEvent result) {
        EntryModel srcTable = filter.getSourceTable();
        if (srcTable != null) {
            Exception failure = null;
            try {
                Set<Context> validRows = new HashSet<Context>();
                // activeOnly false, so inactive source rows are also evaluated. Their local
                // counterparts are then deactivated rather than deleted.
                List<Context> srcRows = srcTable.getEntryContexts(doc,
                        tableContext, false);
                
                for (Context srcRowContext : srcRows) {
                    Context rowContext = applyFilterToRow(filter, doc,
                            tableContext, srcRowContext, result);
                    if (rowContext != null) {
                        validRows.add(rowContext);
                    }
                }

                // delete the rows that are not contained in the valid set
                String srcTableId = srcTable.getId();
                Set<Context> deletedRows = new HashSet<Context>();
                List<Context> rowContexts = getEntryContexts(doc, tableContext, false);
                for (Context rowContext : rowContexts) {
                    if (!validRows.contains(rowContext)) {
                        // Rows are compared by this attribute rather than by source context, so
                        // rows produced by another filter or added directly keep their place.
                        if (srcTableId.equals(doc.getContextState(rowContext).getChangedAttribute())) {
                            deletedRows.add(rowContext);
                        }
                    }
                }
                // Deletions happen after the scan so the list being iterated is not changed during
                // iteration.
                for (Context rowContext : deletedRows) {
                    deleteRow(doc, tableContext, rowContext, result, false);
                }
            } catch (GroupException ggex) {
                failure = ggex;
            } catch (IndexOutOfBoundsException iobex) {
                failure = iobex;
            } catch (ContextException ctx) {
                failure = ctx;
            } catch (ConstraintsException ctx) {
                failure = ctx;
            } catch (ContainerException ctx) {
                failure = ctx;
            }
            // One log entry reports whichever exception interrupted the pass.
            if (failure != null) {
                getLogger().error("#refilterSourceTable: error for tableContext:{}", tableContext, failure);
            }
        }
    }

    /**
     * Processes a source context, deciding if it should belong to the row
     * collection. If it does, either creates a new row for it, or finds the
     * existing row.
     *
     * @param tableContext the table context
     * @param srcRowContext the context of the filter source.
     *
     * @return the row that filtered out
     */
    protected Context applyFilterToRow(TableFilter filter, Document doc,
            Context tableContext, Context srcRowContext, ChangeEvent result) {
        // A source row stays visible here only while it is itself active and the filter expression
        // accepts it.
        boolean valid = doc.getContextState(srcRowContext).isActive()
                && filter.matchesFilter(doc, srcRowContext);
        try {
            Context rowContext = getLocalRowContext(doc, tableContext,
                    srcRowContext, false);
            
            // An existing local row is never deleted here. Its active flag follows the validity,
            // so refilterSourceTable keeps it because it is returned.
            if (rowContext != null) {
                // With a result to report to, the ACTIVATION_CHANGED change is recorded, rows from
                // this row's position in the full list are propagated, and the children's
                // recalculation changes are merged into result.
                if (result != null) {
                    result.addChange(new ContextKey(tableContext, getId()), 
                            new ContextChange(ContextChangeType.ACTIVATION_CHANGED, rowContext));
                    ListContainer listContainer = getContextList(doc, tableContext);
                    int index = listContainer.indexOfWithFlag(rowContext, false);
                    doc.getContextState(rowContext).setActive(valid);
                    propagateChanges(doc, tableContext, listContainer, index, result, false);
                    for (ModelNode childNode : getChildren()) {
                        result.addAll(childNode.recalculate(doc, rowContext));
                    }
                } else {
                    // Without a result, only the flag changes. No propagation or recalculation
                    // happens.
                    doc.getContextState(rowContext).setActive(valid);
                }
            } else {
                // An invalid source row with no local counterpart produces no row, and null is
                // returned.
                if (valid) {
                    rowContext = addFilteredRow(filter, doc, tableContext,
                            srcRowContext, result);
                }
            }
            return rowContext;
        } catch (ContainerException e) {
            getLogger().error(
                    "error applying filters in table {}{}. "
                    + "The error occurred while looking for row {}, "
                    + "supposedly generated by filter {}",
                    getId(), tableContext, srcRowContext, filter, e);
        } catch (GroupException e) {
            getLogger().error(
                    "error applying filters in table {}{}. "
                    + "The error occurred while looking for row {}, "
                    + "supposedly generated by filter {}",
                    getId(), tableContext, srcRowContext, filter, e);
        }
        return null;
    }

    /**
     * Creates a new row corresponding to a source row. The new row is inserted
     * in the filter table so that it would be at the correct position according
     * to the source. The new row's context is associated the external (source)
     * context.
     *
     * @param tableContext the filter table
     * @param srcRowContext the row in the source table
     *
     * @return the inserted row
     */
    protected Context addFilteredRow(TableFilter filter, Document doc,
            Context tableContext, Context srcRowContext, ChangeEvent result) {
        EntryModel srcTable = filter.getSourceTable();
        if (srcTable != null) {
            try {
                // Source rows are read in the active-only, emptyOnDisable-aware view. A source row
                // missing from that view is logged below and gets no local row.
                List<Context> sourceRows = srcTable.getEntryContexts(doc,
                        tableContext);

                int srcIndex = sourceRows.indexOf(srcRowContext);
                if (srcIndex >= 0) {
                    // The destination is chosen to follow the source order. The nearest earlier
                    // source row with a local copy places the new row right after that copy.
                    // Otherwise the nearest later one places it at that copy's position. With
                    // neither, the row is appended. For example, with source rows s0 to s3 and
                    // local copies only of s0 and s3, adding s2 inserts at local index 1.
                    int dstIndex = -1;
                    // trying to honor the source index
                    for (int i = srcIndex - 1; i >= 0; --i) {
                        try {
                            // try to locate a row backward
                            dstIndex = indexOfSourceContext(doc, tableContext,
                                    sourceRows.get(i), true);
                            if (dstIndex >= 0) {
                                // insert right after the row found
                                ++dstIndex;
                                break;
                            }
                        } catch (ContainerException e) {
                            getLogger().error(
                                    "error applying filters in table {}{}. "
                                    + "The error occurred while looking for row {}, "
                                    + "supposedly generated by filter {}",
                                    getId(), tableContext, srcRowContext, filter, e);
                        } catch (GroupException e) {
                            getLogger().error(
                                    "error applying filters in table {}{}. "
                                    + "The error occurred while looking for row {}, "
                                    + "supposedly generated by filter {}",
                                    getId(), tableContext, srcRowContext, filter, e);
                        }
                    }
                    // Only searched when no earlier source row had a local copy. The found index
                    // is used as is, so the new row goes before that copy.
                    if (dstIndex < 0) {
                        // could not find row backward => find one forward
                        for (int i = srcIndex + 1; i < sourceRows.size(); ++i) {
                            try {
                                dstIndex = indexOfSourceContext(doc, tableContext, 
                                        sourceRows.get(i), true);
                                if (dstIndex >= 0) {
                                    break;
                                }
                            } catch (ContainerException e) {
                                getLogger().error(
                                        "error applying filters in table {}{}. "
                                        + "The error occurred while looking for row {}, "
                                        + "supposedly generated by filter {}",
                                        getId(), tableContext, srcRowContext, filter, e);
                            } catch (GroupException e) {
                                getLogger().error(
                                        "error applying filters in table {}{}. "
                                        + "The error occurred while looking for row {}, "
                                        + "supposedly generated by filter {}",
                                        getId(), tableContext, srcRowContext, filter, e);
                            }
                        }
                    }

                    try {
                        Context newLocalContext = null;
                        // Both paths record the source row on the new local row, which ties it to
                        // the source for later lookups and blocks deletion through canDeleteRow.
                        if (dstIndex >= 0) {
                            newLocalContext = insertRow(doc, tableContext,
                                    srcRowContext, dstIndex, result);
                        } else {
                            // Appending may return null when the table is already at its maximum.
                            // That null is returned to the caller unchanged.
                            newLocalContext = appendRow(doc, tableContext,
                                    srcRowContext, result);
                        }
                        return newLocalContext;
                    } catch (IndexOutOfBoundsException iobex) {
                        String msg = String.format("error trying to insert "
                                + "row at index %d in table %s%s", dstIndex,
                                getId(), tableContext);
                        getLogger().error("{}", msg, iobex);
                    } catch (ContextException cex) {
                        getLogger().error(
                                "error trying to {} in table {}{}",
                                dstIndex >= 0 ? "insert row at index " + dstIndex : "append row",
                                getId(), tableContext, cex);
                    } catch (GroupException cex) {
                        getLogger().error(
                                "error trying to append row in table {}{}",
                                getId(), tableContext, cex);
                    }
                } else {
                    getLogger().error(
                            "row with context {}, supposedly coming "
                            + "from table {}{}, "
                            + "cannot be found in said table", srcRowContext,
                            filter.getSourceTableId(), tableContext);
                }
            } catch (GroupException e) {
                getLogger().error(
                        "error getting rows of table {}{}", getId(), tableContext, e);
            }
        }
        return null;
    }

    /**
     * Removes the local row mirroring a deleted source row and returns it, or returns null when no
     * such row exists or a failure was logged.
     */
    protected Context deleteFilteredRow(TableFilter filter, Document doc,
            Context tableContext, Context srcRowContext, ChangeEvent result) {
        int dstIndex = -1;
        try {
            // Both the lookup and the deletion use the full list, so the index refers to the same
            // row even when it is inactive.
            dstIndex = indexOfSourceContext(doc, tableContext, srcRowContext,
                    false);
            if (dstIndex >= 0) {
                // This deletion bypasses canDeleteRow, which would refuse rows that carry a source
                // context.
                return deleteRow(doc, tableContext, dstIndex, result,
                        false);
            } else {
                return null;
            }
        } catch (ContainerException e) {
            getLogger().error(
                    "error applying filters in table {}{}. "
                    + "The error occurred while looking for row {}, "
                    + "supposedly generated by filter {}",
                    getId(), tableContext, srcRowContext, filter, e);
        } catch (GroupException e) {
            getLogger().error(
                    "error applying filters in table {}{}. "
                    + "The error occurred while looking for row {}, "
                    + "supposedly generated by filter {}",
                    getId(), tableContext, srcRowContext, filter, e);
        } catch (IndexOutOfBoundsException iobex) {
            String msg = String.format("error deleting row %d in table %s%s",
                    dstIndex, getId(), tableContext);
            getLogger().error("{}", msg, iobex);
        } catch (ContextException e) {
            String msg = String.format("error deleting row %d in table %s%s",
                    dstIndex, getId(), tableContext);
            getLogger().error("{}", msg, e);
        } catch (ConstraintsException e) {
            String msg = String.format("error deleting row %d in table %s%s",
                    dstIndex, getId(), tableContext);
            getLogger().error("{}", msg, e);
        }
        return null;
    }

    protected void updateFilterTable(TableFilter filter, Document doc,
            Context tableContext, ChangeEvent result) {
        EntryModel srcTable = filter.getSourceTable();
        if (srcTable != null) {
            Exception failure = null;
            // Rebuilds the table from scratch. clearAll deletes every row beyond the minimum and
            // clears the rest, then every source row, active or not, is re-evaluated in source
            // order.
            try {
                // remove all rows and reapply
                clearAll(doc, tableContext, result);
                List<Context> srcRows = srcTable.getEntryContexts(doc,
                        tableContext, false);
                // Each applyFilterToRow inserts according to the source order, so the rebuilt
                // table follows the order of the source table.
                for (Context srcRowContext : srcRows) {
                    applyFilterToRow(filter, doc, tableContext, srcRowContext,
                            result);
                }
            } catch (GroupException ggex) {
                failure = ggex;
            } catch (IndexOutOfBoundsException iobex) {
                failure = iobex;
            } catch (ContextException ctx) {
                failure = ctx;
            }
            if (failure != null) {
                getLogger().error("#updateFilterTable: error for filter:{} and context:{}",filter , tableContext, failure);
            }
        }
    }

}
