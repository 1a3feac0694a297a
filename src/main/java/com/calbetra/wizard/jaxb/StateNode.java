/*
 * A wizard state read from XML and tied to one dialog. buildDependencies turns its attributes and
 * elements into live objects: expression strings are compiled, next-state graphs and action lists
 * are built, and the node registers as a dependent of its enabling condition and visit flags.
 * buildDependencies must run before the runtime methods, because those use m_model, m_dialog and
 * the compiled expressions. Per-document status (visited, complete, has content, selected) is not
 * kept in the node; it is read and written through the wizard's StateStore. Navigation scans the
 * next-state graphs in order and returns the first active, enabled target, entering loop nodes
 * when they have entries.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.text.DataUtils;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.Dependent;
import com.calbetra.event.ChangeSource;
import com.calbetra.core.AbstractVersion;
import com.calbetra.core.BuildContext;
import com.calbetra.core.Profile;
import com.calbetra.data.GroupException;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.dialogs.DialogsFactory;
import com.calbetra.dialogs.jaxb.DialogConfigNode;
import com.calbetra.dialogs.jaxb.DialogNode;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.fieldlocations.DialogLocation;
import com.calbetra.forms.fieldlocations.LocationPurpose;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.validation.ValidationIssue;
import com.calbetra.model.validation.Validator;
import com.calbetra.wizard.statestore.StateStore;
import com.calbetra.wizard.statestore.StateStore.StateProperty;
import com.calbetra.wizard.WizardGraph;
import com.calbetra.wizard.WizardState;
import com.calbetra.wizard.WizardElement;
import com.calbetra.wizard.VisitableElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.json.JSONException;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stateType")
public class StateNode extends AbstractVisitableNode implements WizardState, Dependent {

    /**
     * Used when the XML leaves out the reversible attribute.
     */
    protected static final boolean DEFAULT_IS_REVERSIBLE = true;

    @XmlAttribute(name = "dialogId", required = true)
    private String m_dialogId;

    @XmlAttribute(name = "dialogContext", required = false)
    private String m_dialogContextAttr;

    /**
     * Null when the attribute is absent, in which case buildDependencies falls back to the
     * wizard-wide default.
     */
    @XmlAttribute(name = "selectable", required = false)
    private Boolean m_selectableAttr;

    /**
     * The effective selectability, resolved once in buildDependencies from m_selectableAttr or the
     * wizard default.
     */
    @XmlTransient
    private boolean m_selectable;

    @XmlAttribute(name = "reversible", required = false)
    private boolean m_reversible = DEFAULT_IS_REVERSIBLE;

    /**
     * Expression source compiled into m_selectionActive. When there is no compiled expression, a
     * stored selection always counts as active.
     */
    @XmlElement(name = "selectionActive", type = String.class, required = false)
    private String m_selectionActiveAttr;

    @XmlTransient
    private IExpression m_selectionActive;

    /**
     * Expression source compiled into m_mustHaveContent. With no expression, mustHaveContent
     * answers true.
     */
    @XmlElement(name = "mustHaveContent", type = String.class, required = false)
    private String m_mustHaveContentAttr;

    @XmlTransient
    private IExpression m_mustHaveContent;

    /**
     * Expression source compiled into m_ignoreCanHaveContent. With no expression,
     * ignoreCanHaveContent answers false.
     */
    @XmlElement(name = "ignoreCanHaveContent", type = String.class, required = false)
    private String m_ignoreCanHaveContentAttr;

    @XmlTransient
    private IExpression m_ignoreCanHaveContent;

    @XmlElement(name = "visitFlag", type = VisitFlagConfig.class)
    private VisitFlagConfig m_visitFlagConfig;

    /**
     * Inline transitions and references to shared transition lists, kept in document order. That
     * order decides which target wins in getNextVisitableNode.
     */
    @XmlElements({
            @XmlElement(name = "nextState", type = NextStateNode.class),
            @XmlElement(name = "nextStatesList", type = NextStatesListRef.class)
    })
    private final List<WizardGraph> m_nextStates = new ArrayList<WizardGraph>();

    /**
     * Same form as m_nextStates, but scanned only by the cancel navigation methods.
     */
    @XmlElements({
            @XmlElement(name = "nextStateOnCancel", type = NextStateNode.class),
            @XmlElement(name = "nextStatesOnCancelList", type = NextStatesListRef.class)
    })
    private final List<WizardGraph> m_nextStatesOnCancel = new ArrayList<WizardGraph>();

    @XmlElements(@XmlElement(name = "resumeAction", type = ActionConfig.class))
    private final List<ActionConfig> m_resumeActions = new ArrayList<ActionConfig>();

    @XmlElements(@XmlElement(name = "cancelAction", type = ActionConfig.class))
    private final List<ActionConfig> m_cancelActions = new ArrayList<ActionConfig>();

    @XmlElements(@XmlElement(name = "suspendAction", type = ActionConfig.class))
    private final List<ActionConfig> m_suspendActions = new ArrayList<ActionConfig>();

    @XmlElements(@XmlElement(name = "forceCloseAction", type = ActionConfig.class))
    private final List<ActionConfig> m_forceCloseActions = new ArrayList<ActionConfig>();

    @XmlElements(@XmlElement(name = "preTransitionAction", type = ActionConfig.class))
    private final List<ActionConfig> m_preTransitionActions = new ArrayList<ActionConfig>();

    /**
     * Assigned in buildDependencies. Actions and completeness validation run against this model,
     * so they need a prior build.
     */
    @XmlTransient
    private ModelConfiguration m_model;

    /**
     * Enclosing loop, set from outside through setLoop. While it is null, the local context is
     * simply the caller's context.
     */
    @XmlTransient
    private WizardLoopNode m_loop;

    /**
     * Fixed context parsed from the dialogContext JSON attribute. When set, it overrides the
     * loop-local context in getDialogContext.
     */
    @XmlTransient
    private Context m_dialogContext;

    /**
     * A plain instance field rather than a StateStore property, so one value is shared by every
     * document that uses this node.
     */
    @XmlTransient
    private boolean m_canHaveContent = true;

    /**
     * Resolved only for Profile builds. While it is null, isEnabled skips the dialog-level check.
     */
    @XmlTransient
    private DialogNode m_dialog;

    /**
     * HashSet, so a dependent registered twice is notified only once per propagate.
     */
    @XmlTransient
    private final Set<Dependent> m_dependents = new HashSet<Dependent>();

    protected VisitableElement getNextVisitableNode(List<WizardGraph> nextStates, Document document, Context context, boolean forward, ChangeEvent changes, Locale locale) {
        // Delegates without force, so targets must pass their normal selection check to be
        // enabled.
        return getNextVisitableNode(nextStates, document, context, forward, changes, locale, false);
    }

    /**
     * Scans each graph in order and each candidate transition leaving this state's id. The first
     * candidate that is active and whose target is enabled decides the result. A plain visitable
     * target is returned directly. A loop target is returned through its initial node only when
     * the loop can be entered; otherwise scanning moves on to the next candidate. Returns null if
     * nothing qualifies.
     */
    protected VisitableElement getNextVisitableNode(List<WizardGraph> nextStates, Document document, Context context, boolean forward, ChangeEvent changes, Locale locale, boolean force) {
        for (Iterator<WizardGraph> i = nextStates.iterator(); i.hasNext(); ) {
            WizardGraph graph = i.next();
            Collection<NextStateNode> nextNodes = graph.getNextStates(getId());
            for (NextStateNode nextNode : nextNodes) {
                // Transition activity is judged in the loop-local context, while target enablement
                // is judged in the caller's context.
                if (nextNode.isActive(document, getLocalContext(document, context)) && getWizard().getNode(nextNode.getId()).isEnabled(document, context, force)) {
                    if (forward) {
                        // Forward actions run before the target's type is checked, so they also
                        // run for a candidate that is then skipped because its loop cannot be
                        // entered.
                        nextNode.performForwardActions(document, getLocalContext(document, context), changes, locale);
                    }
                    WizardElement nextElement = getWizard().getNode(nextNode.getId());
                    if (nextElement instanceof VisitableElement) {
                        return (VisitableElement) nextElement;
                    }
                    if (nextElement instanceof WizardLoopNode) {
                        WizardLoopNode loop = (WizardLoopNode) nextElement;
                        if (forward) {
                            // Moving forward within this state's own loop: the initial node is
                            // returned only when proceed reports true, otherwise the next
                            // candidate is tried.
                            if (loop == getLoop()) {
                                if (loop.proceed(document, context)) {
                                    return loop.getInitialVisitableNode(document, context);
                                }
                            } else {
                                // Entering a different loop going forward: an empty loop is
                                // skipped. A non-empty one is reset before its initial node is
                                // returned, e.g. size 3 gives reset then the first entry's node.
                                if (loop.size(document, context) > 0) {
                                    loop.reset(document, context);
                                    return loop.getInitialVisitableNode(document, context);
                                }
                            }
                        } else {
                            // Going backward, the own loop is checked with canProceed instead of
                            // proceed, and no other loop is reset.
                            if (loop == getLoop()) {
                                if (loop.canProceed(document, context)) {
                                    return loop.getInitialVisitableNode(document, context);
                                }
                            } else {
                                if (loop.size(document, context) > 0) {
                                    return loop.getInitialVisitableNode(document, context);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public VisitableElement getNextVisitableNode(Document document, Context context, boolean forward, ChangeEvent changes, Locale locale) {
        return getNextVisitableNode(m_nextStates, document, context, forward, changes, locale);
    }

    @Override
    public VisitableElement getNextVisitableNode(Document document, Context context, boolean forward, ChangeEvent changes, Locale locale, boolean force) {
        return getNextVisitableNode(m_nextStates, document, context, forward, changes, locale, force);
    }

    /**
     * Cancel transitions are always followed as forward moves, so their forward actions run.
     */
    @Override
    public VisitableElement getNextVisitableNodeOnCancel(Document document, Context context, ChangeEvent changes, Locale locale) {
        return getNextVisitableNode(m_nextStatesOnCancel, document, context, true, changes, locale);
    }

    @Override
    public VisitableElement getNextVisitableNodeOnCancel(Document document, Context context, ChangeEvent changes, Locale locale, boolean force) {
        return getNextVisitableNode(m_nextStatesOnCancel, document, context, true, changes, locale, force);
    }

    @Override
    public String getDialogId() {
        return m_dialogId;
    }

    /**
     * Returns null when the wizard has no StateStore. The callers below turn that null into their
     * defaults.
     */
    protected Object getStatus(Document doc, Context context, StateProperty property) {
        StateStore store = getWizard().getStateStore();
        if (store != null) {
            return store.getProperty(doc, context, this, property);
        }
        return null;
    }

    /**
     * Without a StateStore, the write is silently dropped.
     */
    protected void setStatus(Document doc, Context context, StateProperty property, boolean value, ChangeEvent changes) {
        StateStore store = getWizard().getStateStore();
        if (store != null) {
            store.setProperty(doc, context, this, property, value, changes);
        }
    }

    @Override
    public Boolean isComplete(Document doc, Context context) {
        // No default is applied, so the result is whatever DataUtils.toBoolean makes of the stored
        // value, including a missing one.
        return DataUtils.toBoolean(getStatus(doc, context, StateProperty.IS_COMPLETE));
    }

    @Override
    public boolean isVisited(Document doc, Context context) {
        // A missing value or a missing store counts as not visited.
        return DataUtils.toBooleanOrDefault(getStatus(doc, context, StateProperty.IS_VISITED), Boolean.FALSE);
    }

    public void setVisited(Document doc, Context context, boolean visited, ChangeEvent changes) {
        setStatus(doc, context, StateProperty.IS_VISITED, visited, changes);
    }

    @Override
    public boolean hasContent(Document doc, Context context) {
        // A missing value or a missing store counts as having no content.
        return DataUtils.toBooleanOrDefault(getStatus(doc, context, StateProperty.HAS_CONTENT), Boolean.FALSE);
    }

    public void setHasContent(Document doc, Context context, boolean hasContent, ChangeEvent changes) {
        setStatus(doc, context, StateProperty.HAS_CONTENT, hasContent, changes);
    }

    public void setCanHaveContent(boolean canHaveContent) {
        m_canHaveContent = canHaveContent;
    }

    @Override
    public boolean canHaveContent() {
        return m_canHaveContent;
    }

    @Override
    public boolean isSelected(Document doc, Context context) {
        // True when selection is unsupported, or when the state has content. Otherwise the stored
        // IS_SELECTED must be true and the selection-active expression must hold. Example:
        // selectable, no content, stored true, expression false gives false.
        return !isSelectionSupported() || hasContent(doc, context) || (DataUtils.toBooleanOrDefault(getStatus(doc, context, StateProperty.IS_SELECTED), Boolean.FALSE) && isSelectionActive(doc, context));
    }

    protected boolean isSelectionActive(Document doc, Context context) {
        // Only an exact Boolean.TRUE counts. Null or any other result from the expression means
        // inactive.
        return m_selectionActive == null || Boolean.TRUE.equals(m_selectionActive.evaluate(doc, context));
    }

    @Override
    public boolean mustHaveContent(Document doc, Context context) {
        // With no expression, content is required by default. Otherwise it is required only when
        // the expression yields Boolean.TRUE.
        return m_mustHaveContent == null || Boolean.TRUE.equals(m_mustHaveContent.evaluate(doc, context));
    }

    public boolean ignoreCanHaveContent(Document doc, Context context) {
        if (m_ignoreCanHaveContent == null) {
            return false;
        }
        // Only an exact Boolean.TRUE result makes this true.
        return Boolean.TRUE.equals(m_ignoreCanHaveContent.evaluate(doc, context));
    }

    @Override
    public void setSelected(Document doc, Context context, boolean selected, ChangeEvent changes) throws UnsupportedOperationException {
        // Passes force so that existing content does not block the change. The check then rests on
        // selection support alone.
        if (!isSelectionEnabled(doc, context, true)) {
            throw new UnsupportedOperationException("State '" + getId() + "' " + (isSelectionSupported() ? "cannot be selected/unselected at the moment" : "does not support selection"));
        }
        setStatus(doc, context, StateProperty.IS_SELECTED, selected, changes);
    }

    @Override
    public boolean isSelectionEnabled(Document doc, Context context) {
        return isSelectionEnabled(doc, context, false);
    }

    protected boolean isSelectionEnabled(Document doc, Context context, boolean force) {
        // Without force, selection is editable only when the state has no content, because content
        // already makes isSelected true.
        return isSelectionSupported() && (force || !hasContent(doc, context));
    }

    @Override
    public boolean isSelectionSupported() {
        return m_selectable;
    }

    @Override
    public void updateComplete(Document doc, Context context, ChangeEvent changes) {
        // Starts as complete and becomes false only when a validation run reports errors. It stays
        // true when there is no version, no AbstractVersion, or no validator.
        boolean isComplete = true;
        BuildContext version = m_model.getVersionDescriptor();
        if (version != null) {
            if (version instanceof AbstractVersion) {
                Validator validator = version.getValidator();
                if (validator != null) {
                    // Validates the controlled value references located in this state's own
                    // dialog, for the RULES purpose, at WARNING level.
                    isComplete = !validator.validate(doc,
                            ((AbstractVersion) version).getControlledValueReferences(m_model, doc, context, new DialogLocation(getDialogId()), false, LocationPurpose.RULES),
                            ValidationIssue.Level.WARNING).hasErrors();
                    if (isComplete) {
                        VisitFlagConfig visitFlagConfig = getVisitFlagConfig();
                        if (visitFlagConfig != null) {
                            // Visit-flag dialogs are checked only if the state's own dialog
                            // passed, in order, stopping at the first one with errors.
                            for (Iterator<VisitFlagDialogConfig> i = visitFlagConfig.getDialogs().iterator(); i.hasNext(); ) {
                                VisitFlagDialogConfig vfdc = i.next();
                                Context dialogContext = context;
                                EntryModel contextProvider = vfdc.getDialogContextProvider();
                                if (contextProvider != null) {
                                    try {
                                        // With a provider, the dialog is validated once per entry.
                                        // For example, size 3 checks entries 0, 1 and 2, stopping
                                        // at the first failure. Size 0 leaves the result
                                        // unchanged.
                                        int size = contextProvider.size(doc, context);
                                        for (int j = 0; j < size; ++j) {
                                            dialogContext = vfdc.getDialogContextProvider().getEntryContext(doc, context, j);
                                            isComplete = !validator.validate(doc,
                                                    ((AbstractVersion) version).getControlledValueReferences(m_model, doc, dialogContext, new DialogLocation(vfdc.getDialogId()), false, LocationPurpose.RULES),
                                                    ValidationIssue.Level.WARNING).hasErrors();
                                            if (!isComplete) {
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        // The exception is logged and swallowed. The result keeps
                                        // the value from the last entry that was validated.
                                        getLogger().error("#updateComplete: error", e);
                                    }
                                } else {
                                    // Without a provider, the dialog is validated once in the
                                    // caller's context.
                                    isComplete = !validator.validate(doc,
                                            ((AbstractVersion) version).getControlledValueReferences(m_model, doc, dialogContext, new DialogLocation(vfdc.getDialogId()), false, LocationPurpose.RULES),
                                            ValidationIssue.Level.WARNING).hasErrors();
                                }
                                if (!isComplete) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Runs even when the version is not an AbstractVersion, in which case the dialog is
            // reported as complete.
            if (version instanceof Profile) {
                DialogsFactory factory = ((Profile) version).getDialogsFactory();
                if (factory != null) {
                    factory.setDialogComplete(doc, context, getDialogId(), isComplete, changes);
                }
            }
        }

        // Stored last and unconditionally, even when no version was available.
        setStatus(doc, context, StateProperty.IS_COMPLETE, isComplete, changes);
    }

    /**
     * The local context is computed once, and each active action runs in list order against
     * m_model. This needs buildDependencies to have run first.
     */
    protected void performActions(List<ActionConfig> actions, Document doc, Context context, ChangeEvent changes, Locale locale) {
        Context localContext = getLocalContext(doc, context);
        for (ActionConfig action : actions) {
            if (action.isActive(doc, localContext)) {
                action.executeAction(m_model, doc, localContext, changes, locale);
            }
        }
    }

    @Override
    public void performResumeActions(Document doc, Context context, ChangeEvent changes, Locale locale) {
        performActions(m_resumeActions, doc, context, changes, locale);
    }

    @Override
    public void performCancelActions(Document doc, Context context, ChangeEvent changes, Locale locale) {
        performActions(m_cancelActions, doc, context, changes, locale);
    }

    @Override
    public void performForceCloseActions(Document doc, Context context, ChangeEvent changes, Locale locale) {
        performActions(m_forceCloseActions, doc, context, changes, locale);
    }

    @Override
    public List<ActionConfig> getSuspendActions() {
        // The live list is returned rather than executed, so the caller decides when suspend
        // actions run.
        return m_suspendActions;
    }

    @Override
    public void performPreTransitionActions(Document doc, Context context, ChangeEvent changes, Locale locale) {
        performActions(m_preTransitionActions, doc, context, changes, locale);
    }

    @Override
    public void buildDependencies(WizardNode wizard, BuildContext version, ModelConfiguration model, ExpressionParser parser) {
        // The base class is built first, and getEnablingCondition below reads from it.
        super.buildDependencies(wizard, version, model, parser);
        // For builds that are not Profile builds, m_dialog is not assigned here.
        if (version instanceof Profile) {
            DialogConfigNode dialogsConfig = ((Profile) version).getDialogConfig();
            if (dialogsConfig != null) {
                m_dialog = dialogsConfig.getDialogNode(getDialogId());
            }
        }

        // Register to changes in the state's enabling condition
        IExpression enabling = getEnablingCondition();
        // Activating the condition and registering as its dependent routes its changes to
        // sourceChanged, which forwards them to this state's own dependents.
        if (enabling != null) {
            enabling.activate();
            enabling.addDependent(this);
        }
        // An explicit selectable attribute takes precedence over the wizard default.
        m_selectable = m_selectableAttr != null ? m_selectableAttr : wizard.areStatesSelectableByDefault();
        m_selectionActive = ExpressionCompiler.compileExpression(model, parser, m_selectionActiveAttr);
        m_mustHaveContent = ExpressionCompiler.compileExpression(model, parser, m_mustHaveContentAttr);
        m_ignoreCanHaveContent = ExpressionCompiler.compileExpression(model, parser, m_ignoreCanHaveContentAttr);

        for (WizardGraph nextState : m_nextStates) {
            // Load outflow
            nextState.buildDependencies(wizard, version, model, parser);
            // Checked for every transition, so a self-transition in either list marks the wizard.
            updateHasLoops(nextState);
        }
        for (WizardGraph nextState : m_nextStatesOnCancel) {
            // Load outflow
            nextState.buildDependencies(wizard, version, model, parser);
            updateHasLoops(nextState);
        }
        // Needed by performActions and updateComplete.
        m_model = model;

        // A JSON parse failure is only logged. m_dialogContext then stays unassigned, so
        // getDialogContext falls back to the local context.
        if (m_dialogContextAttr != null) {
            try {
                m_dialogContext = new MapContext(m_dialogContextAttr);
            } catch (JSONException e) {
                getLogger().error("error parsing dialog context for state {}", getId(), e);
            }
        }

        // Each action list gets its dependencies built against the same version, model and parser.
        for (ActionConfig action : m_suspendActions) {
            action.buildDependencies(version, model, parser);
        }

        for (ActionConfig action : m_resumeActions) {
            action.buildDependencies(version, model, parser);
        }

        for (ActionConfig action : m_cancelActions) {
            action.buildDependencies(version, model, parser);
        }

        for (ActionConfig action : m_forceCloseActions) {
            action.buildDependencies(version, model, parser);
        }

        for (ActionConfig action : m_preTransitionActions) {
            action.buildDependencies(version, model, parser);
        }

        // Registering with each resolved flag makes a flag change reach sourceChanged, which
        // recomputes the selection.
        if (m_visitFlagConfig != null) {
            m_visitFlagConfig.buildDependencies(this, version, model, parser);
            List<ModelInstance> flags = m_visitFlagConfig.getFlags();
            if (flags != null) {
                for (ModelInstance flag : flags) {
                    flag.addDependent(this);
                }
            }
        }
    }

    @Override
    public void collectDialogIds(Set<String> dialogIds) {
        dialogIds.add(getDialogId());
    }

    @Override
    public void collectStateIds(Set<String> stateIds) {
        stateIds.add(getId());
    }

    protected void updateHasLoops(WizardGraph nextState) {
        // A transition from this state back to itself marks the wizard as having loops
        if (!getWizard().hasLoops()) {
            // Transition-list references are not inspected, and once the wizard already has loops
            // no further check is made.
            if (!(nextState instanceof NextStateNode)) {
                return;
            }
            if (((NextStateNode) nextState).getId().equals(this.getId())) {
                getWizard().setHasLoops(true);
            }
        }
    }

    @Override
    public Context getDialogContext(Document doc, Context context) {
        // A fixed context from the attribute wins over the loop-local context.
        if (m_dialogContext != null) {
            return m_dialogContext;
        }
        return getLocalContext(doc, context);
    }

    @Override
    public Context getLocalContext(Document doc, Context context) {
        // Inside a loop, the loop's current entry context replaces the caller's context.
        if (getLoop() != null) {
            return getLoop().getCurrentContext(doc, context);
        }
        return context;
    }

    @Override
    public boolean isEnabled(Document doc, Context context, boolean force) {
        // Forcing bypasses only the selection requirement. The base-class enabling and the
        // dialog's enabling, when a dialog was resolved, still apply.
        return (force || isSelected(doc, context))
                && super.isEnabled(doc, context, force)
                && (m_dialog == null || m_dialog.isEnabled(doc, context));
    }

    @Override
    public boolean isReversible() {
        return m_reversible;
    }

    public WizardLoopNode getLoop() {
        return m_loop;
    }

    public void setLoop(WizardLoopNode loop) {
        m_loop = loop;
    }

    public VisitFlagConfig getVisitFlagConfig() {
        return m_visitFlagConfig;
    }

    @Override
    public void sourceChanged(ChangeSource source, Document doc, Context context, ChangeEvent changes) {
        // A null source is ignored.
        if (source == null) {
            return;
        }
        // A change in the enabling condition is forwarded to this state's dependents, with this
        // state as the source.
        if (source == getEnablingCondition()) {
            propagate(doc, context, changes);
        } else if (m_visitFlagConfig != null && DataUtils.collectionContains(m_visitFlagConfig.getFlags(), source)) {
            try {
                if (isSelectionEnabled(doc, context, true)) {
                    boolean selected = false;
                    for (ModelInstance visitFlag : m_visitFlagConfig.getFlags()) {
                        if (Boolean.TRUE.equals(visitFlag.getValue(doc, context))) {
                            selected = true;
                            break;
                        }
                    }
                    setSelected(doc, context, selected, changes);
                    return;
                }
            } catch (GroupException e) {
                // Errors raised while reading flag values are logged, and the stored selection is
                // left as it was.
                getLogger().error("#sourceChanged: error", e);
            }
        }
    }

    @Override
    public boolean isRowDependent() {
        return false;
    }

    @Override
    public void addDependent(Dependent dependent) {
        m_dependents.add(dependent);
    }

    @Override
    public void removeDependent(Dependent dependent) {
        m_dependents.remove(dependent);
    }

    protected void propagate(Document doc, Context context, ChangeEvent changes) {
        for (Dependent dependent : m_dependents) {
            // Passes this state as the source, so dependents can tell which node changed.
            dependent.sourceChanged(this, doc, context, changes);
        }
    }

    @Override
    public String toString() {
        return ToStringFormatter.format(this,
                "id", getId(),
                "dialogId", getDialogId());
    }
}
