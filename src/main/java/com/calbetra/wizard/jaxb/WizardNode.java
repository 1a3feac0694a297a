/*
 * Holds one wizard definition that is read from XML and then drives navigation through its states
 * for a document and context. After unmarshalling, initialize links children and indexes
 * next-state lists. buildDependencies then compiles the enable expression, builds actions and
 * children, optionally sets up status tracking, and picks a state store. start, resume, proceed,
 * reverse, gotoState and cancel each choose a target node, and doGotoNode stores the current id,
 * previous id and reachable state list in document groups named after the wizard id. When status
 * is tracked, the wizard listens to model nodes shown in its dialogs and recomputes content and
 * visit flags for the matching states.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.AbstractVersion;
import com.calbetra.core.BuildContext;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.data.GroupException;
import com.calbetra.data.ListContainer;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.ParserProvider;
import com.calbetra.forms.fieldlocations.DialogLocation;
import com.calbetra.forms.fieldlocations.LocationPurpose;
import com.calbetra.forms.fieldlocations.FieldLocationsMap;
import com.calbetra.forms.fieldlocations.dialog.DialogKey;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelNode;
import com.calbetra.model.ModelParentNode;
import com.calbetra.model.action.ActionResult;
import com.calbetra.model.action.ModelActionDescriptor;
import com.calbetra.model.action.ModelActionResult;
import com.calbetra.model.adapter.response.IViewAction;
import com.calbetra.text.ClassInstantiator;
import com.calbetra.text.DataUtils;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.wizard.BasicWizardResponse;
import com.calbetra.wizard.IWizardContextProvider;
import com.calbetra.wizard.InvalidWizardTransitionException;
import com.calbetra.wizard.VisitableElement;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.WizardElement;
import com.calbetra.wizard.WizardResponse;
import com.calbetra.wizard.WizardState;
import com.calbetra.wizard.statestore.DictionaryStateStore;
import com.calbetra.wizard.statestore.StateStore;
import com.calbetra.wizard.statestore.WizardStateBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly by JAXB, so the transient indexes below start empty and are filled
 * only by initialize, registerNode, buildDependencies and setup.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wizardType")
public class WizardNode implements WizardDefinition, Dependent, AdapterBase {

	/**
	 * Prefix for every document container this wizard writes, so renaming it moves where saved
	 * navigation state is looked up.
	 */
	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * When present, buildDependencies binds state storage through a WizardStateBinder on this
	 * dictionary; otherwise it uses a DictionaryStateStore.
	 */
	@XmlAttribute(name = "statesDictionaryId", required = false)
	private String m_statesDictionaryId;
	
	/**
	 * Key into the version's context-provider mapping properties; the class it maps to is
	 * instantiated lazily on first use.
	 */
	@XmlAttribute(name = "wizardContextProvider", required = false)
	private String m_wizardContextProviderId;
	
	@XmlTransient
	private IWizardContextProvider m_wizardContextProvider;

	
	/**
	 * Nullable on purpose: null means the wizard takes the default from the enclosing wizards
	 * node, resolved into the field below by buildDependencies.
	 */
	@XmlAttribute(name = "statesSelectableDefault", required = false)
	private Boolean m_statesSelectableDefaultAttr;

	@XmlTransient
	private boolean m_statesSelectableDefault;

	/**
	 * When true, buildDependencies calls setup so that model changes update the states' content
	 * and visit flags.
	 */
	@XmlElement(name = "tracksStatus", required = false)
	private boolean m_tracksStatus = false;

	/**
	 * Guards reverse and hasPreviousState; reverse throws when false, while hasPreviousState just
	 * answers false.
	 */
	@XmlElement(name = "supportsReverse", required = false)
	private boolean m_supportsReverse = false;

	/**
	 * Guards gotoState, which throws InvalidWizardTransitionException when this is false.
	 */
	@XmlElement(name = "supportsGoto", required = false)
	private boolean m_supportsGoto = false;

	/**
	 * Expression source compiled into m_enable by buildDependencies.
	 */
	@XmlElement(name = "enable", required = false)
	private String m_enableAttr;

	/**
	 * Result of isEnabled when the enable expression evaluates to null.
	 */
	@XmlElement(name = "defaultEnable", required = false)
	private boolean m_defaultEnable = false;



	/**
	 * Checked in declaration order by getInitialVisitableNode; the first active entry with an
	 * enabled target decides where the wizard starts.
	 */
	@XmlElements( { @XmlElement(name = "initialState", type = NextStateNode.class) })
	private List<NextStateNode> m_initialStates = new ArrayList<NextStateNode>();
	@XmlElements( { @XmlElement(name = "resumeAction", type = ActionConfig.class) })
	private List<ActionConfig> m_resumeActions = new ArrayList<ActionConfig>();
	@XmlElements( { @XmlElement(name = "cancelAction", type = ActionConfig.class) })
	private List<ActionConfig> m_cancelActions = new ArrayList<ActionConfig>();
	@XmlElements( { @XmlElement(name = "forceCloseAction", type = ActionConfig.class) })
	private List<ActionConfig> m_forceCloseActions = new ArrayList<ActionConfig>();
	@XmlElements( { @XmlElement(name = "suspendAction", type = ActionConfig.class) })
	private List<ActionConfig> m_suspendActions = new ArrayList<ActionConfig>();
	@XmlElements( { @XmlElement(name = "nextStatesList", type = NextStatesList.class) })
	private List<NextStatesList> m_nextStatesLists = new ArrayList<NextStatesList>();


	/**
	 * Filled from m_nextStatesLists by initialize, so getNextStatesList returns null before that
	 * call.
	 */
	@XmlTransient
	private Map<String, NextStatesList> m_nextStatesListsIndex = new HashMap<String, NextStatesList>();

	/**
	 * Top-level elements in declaration order; this order gives the order of getDialogSequence and
	 * getStateSequence.
	 */
	@XmlElements( { @XmlElement(name = "state", type = StateNode.class),
			@XmlElement(name = "loop", type = WizardLoopNode.class),
			@XmlElement(name = "visitableAction", type = VisitableActionNode.class) })
	private List<WizardElement> m_children = new ArrayList<WizardElement>();
	
	@XmlTransient
	private IExpression m_enable;


	/**
	 * Every registered element by id, filled through registerNode; a later element with the same
	 * id replaces the earlier one.
	 */
	@XmlTransient
	private Map<String, WizardElement> m_stateIndex = new HashMap<String, WizardElement>();
	/**
	 * States keyed by their own dialog id and also by each dialog id of their visit-flag dialog
	 * configs, so a field shown in any of those dialogs maps back to the state.
	 */
	@XmlTransient
	private Map<String, Set<StateNode>> m_stateIndexByDialogIdAndVisitFlagDialogId = new HashMap<String, Set<StateNode>>();
	@XmlTransient
	private Map<String, Set<StateNode>> m_stateIndexByDialogId = new HashMap<String, Set<StateNode>>();
	/**
	 * Model node id to the states whose dialogs show it, built by setup; it is set to null when
	 * setup finds nothing, and sourceChanged treats null as no tracking.
	 */
	@XmlTransient
	private Map<String, Set<StateNode>> m_stateIndexByModelId = new HashMap<String, Set<StateNode>>();
	/**
	 * Flag id to every state that lists it; states sharing a flag form one cluster whose content
	 * is judged together.
	 */
	@XmlTransient
	private Map<String, Set<StateNode>> m_stateIndexByVisitFlagId = new HashMap<String, Set<StateNode>>();

	/**
	 * When true, the sequence-list methods return empty lists and hasNextState asks the current
	 * state directly.
	 */
	@XmlTransient
	private boolean m_hasLoops;

	@XmlTransient
	private StateStore m_stateStore;

	@XmlTransient
	private ModelConfiguration m_model;

	@XmlTransient
	private AbstractVersion m_versionDescriptor;

	/**
	 * Must run before buildDependencies and getNextStatesList: children get their back reference
	 * to this wizard and next-state lists become findable by id.
	 */
	public void initialize() {
		for (WizardElement e : m_children) {
			e.setWizard(this);
		}

		for (NextStatesList l : m_nextStatesLists) {
			m_nextStatesListsIndex.put(l.getId(), l);
		}
	}

	/**
	 * Looks up any registered element, not only states; returns null for an unknown id.
	 */
	public WizardElement getNode(String id) {
		return m_stateIndex.get(id);
	}

	@Override
	public WizardState getState(String id) {
		WizardElement e = getNode(id);
		// Filters out loops and action nodes, so callers that need a state get null instead of a
		// wrong type.
		return (e != null && e instanceof WizardState) ? (WizardState) e : null;
	}

	@Override
	public Collection<? extends WizardState> getStatesForDialog(String dialogId) {
		// Returns null rather than an empty collection when no state uses the dialog.
		return m_stateIndexByDialogId.get(dialogId);
	}

	public NextStatesList getNextStatesList(String id) {
		return m_nextStatesListsIndex.get(id);
	}

	@Override
	public WizardState getCurrentState(Document document, Context context) {
		return readState(document, context, getWizardCurrentStateContainerId());
	}

	public WizardState getPreviousState(Document document, Context context) {
		return readState(document, context, getWizardPreviousStateContainerId());
	}

	/**
	 * Walks initial entries in order and returns the first usable one: a state directly, or for a
	 * loop the loop's own first node after resetting it. A loop with size 0 is skipped and the
	 * next initial entry is tried; null means no entry qualified.
	 */
	public VisitableElement getInitialVisitableNode(Document document, Context context) {
		for (NextStateNode s : m_initialStates) {
			if (s.isActive(document, context) && getNode(s.getId()).isEnabled(document, context)) {
				WizardElement e = getNode(s.getId());
				if (e instanceof WizardState) {
					return (WizardState) e;
				} else if (e instanceof WizardLoopNode) {
					WizardLoopNode node = (WizardLoopNode) e;
					if (node.size(document, context) > 0) {
						node.reset(document, context);
						return node.getInitialVisitableNode(document, context);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds the reachable chain of states from the initial node by repeatedly asking each state
	 * for its next node. The walk stops at null or at the first element that is not a state, such
	 * as an action node; a state naming itself as next is logged and ends the list. With loops
	 * present the result is empty.
	 */
	@Override
	public List<WizardState> getCurrentStateList(Document document, Context context) {
		WizardState state;
		List<WizardState> result = new ArrayList<WizardState>(m_children.size());
		if (!hasLoops()) {
			VisitableElement e = getInitialVisitableNode(document, context);
			while (e != null && (e instanceof WizardState)) {
				state = (WizardState) e;
				result.add(state);
				e = state.getNextVisitableNode(document, context, false, null, null);
				if (e == state) {
					getLogger().error("State '{}' has itself as next state", e.getId());
					break;
				}
			}
		}
		return result;
	}
	public List<VisitableElement> getCurrentVisitableNodeList(Document document, Context context) {
		return getCurrentVisitableNodeList(document, context, false);
	}
	/**
	 * Like getCurrentStateList, but keeps the first non-state element as the last entry before
	 * stopping, and passes getFutureVisitableNodes on to each state. getActiveNode relies on this
	 * list to locate neighbours by index.
	 */
	public List<VisitableElement> getCurrentVisitableNodeList(Document document, Context context, boolean getFutureVisitableNodes) {
		VisitableElement e;
		WizardState state;
		List<VisitableElement> result = new ArrayList<VisitableElement>(m_children.size());
		if (!hasLoops()) {
			e = getInitialVisitableNode(document, context);
			while (e != null) {
				result.add(e);
				if (e instanceof WizardState) {
					state = (WizardState) e;
					e = state.getNextVisitableNode(document, context, false, null, null, getFutureVisitableNodes);
					if (e == state) {
						getLogger().error("State '{}' has itself as next state", e.getId());
						break;
					}
				} else {
					e = null;
				}
			}
		}
		return result;
	}

	/**
	 * Runs the wizard resume actions, then resumes at the stored current state, or at the previous
	 * one when no current id is stored. A disabled state is replaced by the active node before it;
	 * a null target makes resumeFromNodeOrStart begin at the initial node.
	 */
	@Override
	public WizardResponse resume(Document document, Context context, ChangeEvent event, Locale locale) {
		performResumeActions(document, context, event, locale);
		WizardState state = getCurrentState(document, context);
		if (state == null) {
			state = getPreviousState(document, context);
		}
		VisitableElement targetNode = state;
		// get previous state if current is disabled
		if ((state != null) && !state.isEnabled(document, context, false)) {
			targetNode = getActiveNode(document, context, state, TargetState.PREVIOUS);
		}
		return resumeFromNodeOrStart(document, context, event, targetNode, locale);
	}

	/**
	 * Nothing is executed here: actions are collected as descriptors with their conditions, the
	 * current state's first and then the wizard's, and the result always reports success.
	 */
	@Override
	public ModelActionResult suspend(Document document, Context context, ChangeEvent event, Locale locale) {
		WizardState state = getCurrentState(document, context);

		List<IViewAction> actions = new ArrayList<IViewAction>();
		if (state != null) {
			collectActions(actions, state.getSuspendActions(), document, context);
		}
		collectActions(actions, m_suspendActions, document, context);		
		return new ModelActionResult(new ActionResult(true), actions);
	}

	@Override
	public WizardResponse start(Document document, Context context, ChangeEvent event, Locale locale) {
		performResumeActions(document, context, event, locale);
		return resumeFromNodeOrStart(document, context, event, null, locale);
	}

	/**
	 * Does the core of the work for resume and start
	 */
	protected WizardResponse resumeFromNodeOrStart(Document document, Context context, ChangeEvent event, VisitableElement startNode, Locale locale) {
		// A null start node means a fresh start from the initial node; if that is also null the
		// response is empty.
		if (startNode == null) {
			startNode = getInitialVisitableNode(document, context);
		}
		if (startNode != null) {
			// Only states run their own resume actions; loops and action nodes go straight to
			// doGotoNode.
			if (startNode instanceof WizardState) {
				((WizardState)startNode).performResumeActions(document, context, event, locale);
			}
			return doGotoNode(document, context, startNode, event);
		}		
		return BasicWizardResponse.empty();
	}

	@Override
	public WizardResponse proceed(Document document, Context context, ChangeEvent event, Locale locale) {
		WizardState state = getCurrentState(document, context);
		if (state != null) {

			// Pre-transition actions run before the next node is computed, so the next-node
			// conditions see any changes they make.
			state.performPreTransitionActions(document, context, event, locale);

			VisitableElement targetNode = state.getNextVisitableNode(document, context, true, event, locale);
			// only do this when you cannot get the current next state
			if (targetNode == null) {
				// The state gave no next node, for example because it left the sequence;
				// getActiveNode then looks for a neighbour through the stored and future
				// sequences.
				targetNode = getActiveNode(document, context, state, TargetState.NEXT);
			}

			if (targetNode != null) {
				return doGotoNode(document, context, targetNode, event);
			}
		}
		return BasicWizardResponse.empty();
	}

	@Override
	public WizardResponse reverse(Document document, Context context, ChangeEvent event, Locale locale) throws InvalidWizardTransitionException {
		if (!m_supportsReverse) {
			throw new InvalidWizardTransitionException(getId(), InvalidWizardTransitionException.TransitionType.REVERSE);
		}
		WizardState state = getCurrentState(document, context);
		if (state != null) {
			state.performPreTransitionActions(document, context, event, locale);
			VisitableElement targetNode = getActiveNode(document, context, state, TargetState.PREVIOUS);
			if (targetNode != null) {
				return doGotoNode(document, context, targetNode, event);
			}
		}
		return BasicWizardResponse.empty();
	}

	/**
	 * Finds a neighbour of state in three stages. First it uses the current sequence, e.g. [a,b,c]
	 * with state b and NEXT gives dir 1, offset 1, index 2, so c; PREVIOUS at a gives index -1 and
	 * null. If state is not in that list, the stored sequence is scanned. Failing that, the
	 * sequence including future nodes is scanned for the first enabled node.
	 */
	protected VisitableElement getActiveNode(Document document, Context context, WizardState state, TargetState targetState) {
		if (state == null) {
			return null;
		}
		List<VisitableElement> currentSequence;
		// dir is the step of the scans below and offset the first step; SAME_OR_* cases use offset
		// 0 so the state itself may be returned.
		int dir = targetState.forwards() ? 1 : -1;
		int offset = targetState.same() ? 0 : dir;
		currentSequence = getCurrentVisitableNodeList(document, context);
		int stateIndex = currentSequence.indexOf(state);
		// Once the state is found in the current sequence, the answer is final, even when the
		// neighbour index falls outside the list.
		if (stateIndex >= 0) {
			int targetIndex = stateIndex + offset;
			if(targetIndex >= 0 && targetIndex < currentSequence.size()) {
				return currentSequence.get(targetIndex);
			}
			return null;
		}
		// otherwise let's look at the eventual sequence
		
		/* 
		 * This use case seems to be illogical (case of a state that has been deleted from wizard sequence while it is currently visited) but it is very useful:
		 * The user could go .. -> next -> next... and (suddenly) the condition to be in state 'step2' becomes false (it can be dependent on a Document variable).
		 * This implementation ensures it moves to the next state that must come after 'step2'
		 */
		String stateId = state.getId();
		// Example: stored [a,b,c], current [a,c], state b, NEXT: i is 1, j starts at 2 and c is
		// found in the current sequence. With offset 0, j starts at b itself, which is skipped
		// because it is not in the current sequence.
		List<String> eventualSequence = readStateList(document, context);
		if (eventualSequence != null) {
			for(int i=0; i<eventualSequence.size(); ++i){
				if(eventualSequence.get(i).equals(stateId)){
					// Only states that are also in the current sequence qualify; if the state id
					// is found but no such state lies in the chosen direction, the answer is null
					// without trying the future sequence.
					for (int j = i + offset; (targetState.forwards() ? j < eventualSequence.size() : j >= 0); j += dir) {
						WizardElement n = m_stateIndex.get(eventualSequence.get(j));
						if(n instanceof WizardState && currentSequence.contains(n) ){
							return (WizardState)n;
						}
					}
					return null;
				}
			}
		}
		//the state is not in the eventual sequence
		//we may have imported the state -> we must look through the imported list
		currentSequence = getCurrentVisitableNodeList(document, context, true/*we are now interested in future states*/);
		int index = currentSequence.indexOf(state);
		if(index >=0){
			// Unlike the stages above, this stage checks isEnabled on each candidate and may
			// return a non-state node.
			for (int i = index + offset; i >= 0 && i < currentSequence.size(); i += dir) {
				VisitableElement n = currentSequence.get(i);
				if(n.isEnabled(document, context)){
					return n;
				}
			}
		}
		return null;
	}

	@Override
	public WizardResponse gotoState(Document document, Context context, WizardState target, ChangeEvent event, Locale locale) throws InvalidWizardTransitionException {

		if (!m_supportsGoto) {
			throw new InvalidWizardTransitionException(getId(), InvalidWizardTransitionException.TransitionType.GOTO);
		}

		VisitableElement targetNode;
		if (target.isEnabled(document, context, true)) {
			// reuse same state
			targetNode = target;
		} else {
			// find the previous state which is enabled and backtrack
			targetNode = getActiveNode(document, context, target, TargetState.SAME_OR_PREVIOUS);
		}

		// we have a target
		if(targetNode != null){
			WizardState state = getCurrentState(document, context);
			if (state != null) {
				state.performPreTransitionActions(document, context, event, locale);
			}
			return doGotoNode(document, context, targetNode, event);
		}
		return BasicWizardResponse.empty();
	}

	/**
	 * A StateNode is marked visited and stored as current. An action node clears the current id,
	 * so the old current id becomes the previous one, and returns the node's action with no state
	 * id. Any other element, such as a loop, gives an empty response.
	 */
	protected WizardResponse doGotoNode(Document document, Context context, VisitableElement node, ChangeEvent event) {
		if (node != null) {
			if (node instanceof StateNode) {
				StateNode state = (StateNode) node;
				state.setVisited(document, context, true, event);
				// Also rewrites the stored sequence, which getActiveNode later reads as its
				// fallback.
				writeToBase(document, context, state.getId());				
				return BasicWizardResponse.ofStateId(state.getId());
				
			} else if (node instanceof VisitableActionNode) {
				VisitableActionNode actionNode = (VisitableActionNode) node;
				writeToBase(document, context, null);				

				return new BasicWizardResponse(null, new ModelActionResult(new ActionResult(true), actionNode.getAction()), true);
			}
		}

		// navigation failed
		return BasicWizardResponse.empty();
	}

	@Override
	public boolean hasNextState(Document document, Context context) {
		WizardState current = getCurrentState(document, context);
		if (!hasLoops()) {
			return getActiveNode(document, context, current, TargetState.NEXT) != null;
		} else {
			if (current == null) {
				return true;
			} else {
				return (current.getNextVisitableNode(document, context, false, null, null) != null);
			}
		}
	}

	@Override
	public boolean hasPreviousState(Document document, Context context) {
		// Short-circuits before reading any state, so a wizard without reverse never reports a
		// previous state.
		if (!m_supportsReverse) {
			return false;
		}
		WizardState current = getCurrentState(document, context);
		return getActiveNode(document, context, current, TargetState.PREVIOUS) != null;
	}

	/**
	 * The current id is written before the list is rebuilt; the list is computed from the document
	 * as it is at that moment.
	 */
	protected void writeToBase(Document document, Context context, String currentStateId) {
		writeCurrentStateId(document, context, currentStateId);
		writeStateList(document, context);
	}
	
	/**
	 * Shifts the old current id into the previous container before overwriting it;
	 * getPreviousState and resume rely on this. Failures are logged, not thrown, so navigation
	 * continues.
	 */
	protected void writeCurrentStateId(Document document, Context context, String currentStateId) {
		try {
			FlaggedValueElement currentStateElem = getOrCreateStringContainer(document, context, getWizardCurrentStateContainerId());
			FlaggedValueElement previousStateElem = getOrCreateStringContainer(document, context, getWizardPreviousStateContainerId());
			previousStateElem.setValue(currentStateElem.getValue());
			currentStateElem.setValue(currentStateId);
			document.setDirty(true);
		} catch (Exception e) {
			getLogger().error("Error writing state of wizard {}", m_id, e);
		}
	}

	/**
	 * Creates a string element when the id is absent; on any error it logs and returns null.
	 */
	protected FlaggedValueElement getOrCreateStringContainer(Document document, Context context, String containerId){
		FlaggedValueElement container = null;
		try{
			Group g = document.getGroup(context);
			container = (FlaggedValueElement)g.getElement(containerId);
			if (container == null) {
				container = g.createElement(containerId, Document.ValueType.STRING);
			}		
		}catch(Exception e){
			getLogger().error("Error getting container {} {} for wizard {}", containerId, context, m_id, e);	
		}
		return container;
	}
	
	/**
	 * Replaces the stored sequence with the freshly computed state list, one list item per state,
	 * each with its own group holding the state id.
	 */
	protected void writeStateList(Document document, Context context) {
		try {
			Group g = document.getGroup(context);
			ListContainer stateList;
			String containerId = getWizardCurrentStateListContainerId(); 
			stateList = (ListContainer) g.getElement(containerId);
			if (stateList == null) {
				stateList = g.createListContainer(containerId);
			}
			if(stateList != null){
				// we first delete the groups then the list
				for(Context item : stateList.getItems()){
					document.removeGroup(item);
				}
				while (stateList.size() > 0) {
					stateList.removeAt(0);
				}
			}
			
			// Empty when the wizard has loops, so such wizards store an empty list.
			List<WizardState> wizardCurrentStates = getCurrentStateList(document, context);
			for (int i = 0; i < wizardCurrentStates.size(); i++) {
				// Example: wizard "w1", item 2 gives the context {"w1WizardCurrentStateList":2}.
				// Its group holds a string element named like the list container, which
				// readStateList reads back.
				MapContext c = new MapContext(String.format("{\"%s\":%d}", containerId, i));
				stateList.add(c);
				//put that context in a group
				document.createGroup(c).createElement(containerId, Document.ValueType.STRING).setValue(wizardCurrentStates.get(i).getId());
			}

			document.setDirty(true);

		} catch (Exception e) {
			getLogger().error("Error writing current state list for wizard {}", m_id, e);
		}
	}

	/**
	 * Returns null when the element is missing, its value is null, or reading fails; the value is
	 * turned into text with toString.
	 */
	protected String readStateId(Document document, Context context, String containerId) {
		String currentStateId = null;
		try {
			Group g = document.getGroup(context);
			FlaggedValueElement stateIdElem = (FlaggedValueElement) g.getElement(containerId);
			if(stateIdElem == null){
				return null;
			}
			final Object value = stateIdElem.getValue();
			currentStateId = value == null ? null : value.toString();
		} catch (Exception e) {
			getLogger().error("Error reading state for wizard {} in container {} {}", m_id, containerId, context, e);
		}
		return currentStateId;
	}

	/**
	 * Returns null both when no id is stored and when the stored id belongs to a non-state
	 * element, which is logged.
	 */
	protected WizardState readState(Document document, Context context, String containerId) {
		String stateId = readStateId(document, context, containerId);
		if (stateId != null) {
			try {
				return (WizardState) getNode(stateId);				
			} catch (ClassCastException e) {
				getLogger().error("error reading state id from container {} {} for wizard {}: the state id in that container ({}) does not identify an {} (it identifies a {}). This is incorrect. Only {} should be stored in {}", containerId, context, m_id, stateId, WizardState.class.getName(), getNode(stateId).getClass().getName(), WizardState.class.getName(), containerId, e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns null when the list container is missing or reading fails, which getActiveNode treats
	 * as no stored sequence. Each item's id is read from that item's own group under the same
	 * element name used by writeStateList.
	 */
	protected List<String> readStateList(Document document, Context context) {
		FlaggedValueElement stateIdElem;
		try {
			Group g = document.getGroup(context);
			String wizardCurrentStateListContainerId = getWizardCurrentStateListContainerId();
			ListContainer stateList = (ListContainer) g.getElement(wizardCurrentStateListContainerId);
			if(stateList == null){
				return null;
			}
			List<String> result = new ArrayList<String>(stateList.size());
			for (Context c : stateList.getItems()) {
				g = document.getGroup(c);
				stateIdElem = (FlaggedValueElement)g.getElement(wizardCurrentStateListContainerId);
				result.add((String) stateIdElem.getValue());
			}
			
			return result;
			
		} catch (Exception e) {
			getLogger().error("Error reading state list for wizard {} at context ", m_id, context, e);
		}
		return null;

	}

	@Override
	public boolean restoreState(Document document, Context context, WizardState state, ChangeEvent event) {
		if (state == null)
			return false;
		WizardResponse response = doGotoNode(document, context, state, event);
		return response.isSuccess()&&state.getId().equals(response.getCurrentStateId());
	}

	/**
	 * For id "w1" this gives "w1WizardCurrentState".
	 */
	private String getWizardCurrentStateContainerId() {
		// every wizard has its own container
		return getId() + "WizardCurrentState";
	}

	private String getWizardPreviousStateContainerId() {
		return getId() + "WizardPreviousState";
	}

	private String getWizardCurrentStateListContainerId() {
		// every wizard has its own container
		return getId() + "WizardCurrentStateList";
	}

	@Override
	public Context getCurrentWizardContext(Document document, Context context) {
		if(getWizardContextProvider()!=null){
			return getWizardContextProvider().resolveContext(m_model, document, context, this);
		}
		return context;
	}
	
	/**
	 * The provider is loaded on the first call that finds it missing; if loading fails, each later
	 * call tries again.
	 */
	protected IWizardContextProvider getWizardContextProvider(){
		if(m_wizardContextProvider==null && m_wizardContextProviderId!=null){
			loadWizardContextProvider();
		}
		return m_wizardContextProvider;
	}
	/**
	 * Synchronized and re-checks the field inside the lock, so a caller that waited does not
	 * instantiate a second provider. It reads m_model, so buildDependencies must have run first.
	 */
	protected synchronized void loadWizardContextProvider(){
		if(m_wizardContextProvider==null && m_wizardContextProviderId!=null){
				Properties contextProviders = m_model.getVersionDescriptor().getProperties(BuildContext.MessageKey.WIZARD_CONTEXT_PROVIDER_MAPPINGS);	
				if(contextProviders!=null){
					String providerClassName = contextProviders.getProperty(m_wizardContextProviderId);
					if(providerClassName!=null){
						m_wizardContextProvider = (IWizardContextProvider)ClassInstantiator.instantiate(providerClassName);
					}else{
						getLogger().error("could not find context provider {} (for wizard {}) in resource {} in version ", m_wizardContextProviderId, getId(), BuildContext.MessageKey.WIZARD_CONTEXT_PROVIDER_MAPPINGS.getResourcePath(), m_model.getVersionDescriptor().getVersion());
					}
				}else{
					getLogger().error("could not find {} in version {} => context provider {} for wizard {} cannot be instantiated", BuildContext.MessageKey.WIZARD_CONTEXT_PROVIDER_MAPPINGS.getResourcePath(), m_model.getVersionDescriptor().getVersion(), m_wizardContextProviderId, getId());
				}
		}
	}
	

	@Override
	public Context getCurrentDialogContext(Document document, Context context) {
		WizardState state = getCurrentState(document, context);
		// we may not have started !
		if (state != null) {
			Context modifierContext = state.getDialogContext(document, context);
			if(modifierContext != null){
				return modifierContext;
			}
		}
		return context;
	}

	@Override
	public String getId() {
		return m_id;
	}



	/**
	 * Must run after initialize and registration of the children: it resolves the selectable
	 * default, compiles the enable expression and builds actions, next-state lists, initial states
	 * and children. setup then reads the filled state index and the version descriptor, and the
	 * state store is created last.
	 */
	public void buildDependencies(WizardsNode wizards, BuildContext context, ModelConfiguration model, ParserProvider provider) {
		m_statesSelectableDefault = m_statesSelectableDefaultAttr != null ? m_statesSelectableDefaultAttr : wizards.areStatesSelectableByDefault();
		m_model = model;
		// Only an AbstractVersion build context provides a version descriptor; without one setup
		// does no tracking.
		if (context instanceof AbstractVersion) {
			m_versionDescriptor = (AbstractVersion) context;
		}
		ExpressionParser parser = provider.getParser();
		
		m_enable = ExpressionCompiler.compileExpression(model, parser,m_enableAttr);
		
		for(ActionConfig config: m_suspendActions){
			config.buildDependencies(context, model, parser);
		}
		for(ActionConfig config: m_resumeActions){
			config.buildDependencies(context, model, parser);
		}
		for(ActionConfig config: m_cancelActions){
			config.buildDependencies(context, model, parser);
		}		
		for(ActionConfig config: m_forceCloseActions){
			config.buildDependencies(context, model, parser);	
		}
		for(NextStatesList list : m_nextStatesLists){
			list.buildDependencies(this, context, model, parser);
		}
		for(NextStateNode initial : m_initialStates){
			initial.buildDependencies(this, context, model, parser);
		}
		for(WizardElement child : m_children){
			child.buildDependencies(this, context, model, parser);
		}
			
		if(m_tracksStatus){
			setup(model);
		}
		
		if(m_statesDictionaryId!=null){
			m_stateStore = new WizardStateBinder(this, m_model, m_statesDictionaryId);
		}else{
			m_stateStore = new DictionaryStateStore(this);
		}	
	}
	
	/**
	 * the wizard should track the form fields that appear in each dialog
	 * so that it can match with model and entry model changes.
	 */
	protected void setup(ModelConfiguration model){
		if(m_versionDescriptor!=null){
			FieldLocationsMap fl = m_versionDescriptor.getFieldLocationsMapBase();
			if(fl != null){
				@SuppressWarnings("unchecked")
				Collection<ModelNode> allNodes = model.getAllNodes();
				Set<StateNode> stateNodesForThisField = null;
				for(ModelNode node : allNodes){
					if(node instanceof ModelInstance){
						// Returns true only after it has stored a non-empty state set for this id,
						// so the get below is not null.
						if(collectStatesWhereNodeAppears(fl,model,node.getId())/*creates an index*/){
							//this model instance appears in one or more dialogs of this wizard
							node.addDependent(this);
							stateNodesForThisField = m_stateIndexByModelId.get(node.getId());
							//add this dependent to all its ancestor entry models
							//which can be entry models of entry models
							ModelParentNode currentAncestor = node.getParent();
							while(currentAncestor != null){
								if(currentAncestor instanceof EntryModel){
									//add as dependent
									((EntryModel)currentAncestor).addDependent(this);
									//index the ancestor with the states of the current field, next to those of its other fields
									m_stateIndexByModelId.computeIfAbsent(currentAncestor.getId(), id -> new HashSet<StateNode>()).addAll(stateNodesForThisField);
								}
								currentAncestor = currentAncestor.getParent();
							}
						}
					}
				}
				//drop this index if empty
				if(DataUtils.isEmptyMap(m_stateIndexByModelId)){
					m_stateIndexByModelId = null;	
				}
			}
			
			//go through state nodes => those whose dialogs have no content field location
			//cannot have a content
			WizardElement w;
			StateNode node;
			// This pass runs whenever a version descriptor exists, even when the field locations
			// map is missing.
			for(Iterator<WizardElement> iter = m_stateIndex.values().iterator(); iter.hasNext(); ){
				w = iter.next();
				if(w instanceof StateNode){
					node = (StateNode)w;
					
					DialogKey dialog = new DialogKey(node.getDialogId());
					if(!m_versionDescriptor.hasLocationNodes(dialog, LocationPurpose.CONTENT)){
						node.setCanHaveContent(false);
					}
				}
			}
		}
	}

	protected boolean areStatesSelectableByDefault() {
		return m_statesSelectableDefault;
	}

	@Override
	public Iterable<String> getDialogSequence() {
		// Insertion order keeps the first occurrence of each dialog id and drops repeats.
		Set<String> result = new LinkedHashSet<String>();
		for (WizardElement e : m_children) {
			e.collectDialogIds(result);
		}
		return result;
	}

	@Override
	public Iterable<String> getStateSequence() {
		Set<String> result = new LinkedHashSet<String>();
		for (WizardElement e : m_children) {
			e.collectStateIds(result);
		}
		return result;
	}

	@Override
	public WizardResponse cancel(Document document, Context context, ChangeEvent event, Locale locale) {
		WizardState current = getCurrentState(document, context);
		if (current != null) {
			VisitableElement next = current.getNextVisitableNodeOnCancel(document, context, event, locale);
			if (next != null) {
				return doGotoNode(document, context, next, event);
			} else {
				current.performCancelActions(document, context, event, locale);
			}
		}

		performCancelActions(document, context, event, locale);
		return BasicWizardResponse.ofStateId(null);
	}

	@Override
	public void forceClose(Document document, Context context, ChangeEvent event, Locale locale) {
		//the state's force close actions are only performed if there is a group at the context
		if(document.hasGroup(context)){
			WizardState current = getCurrentState(document, context);
			if (current != null) {
				current.performForceCloseActions(document, context, event, locale);
			}	
		}
			
		performForceCloseActions(document, context, event, locale);
	}
	

	public boolean hasLoops() {
		return m_hasLoops;
	}

	public void setHasLoops(boolean hasLoops) {
		m_hasLoops = hasLoops;
	}

	protected StateStore getStateStore() {
		return m_stateStore;
	}

	/**
	 * Adds the element to the id index; a StateNode is also indexed by its dialog, by each
	 * visit-flag dialog, and by each visit-flag id.
	 */
	protected void registerNode(WizardElement element) {
		m_stateIndex.put(element.getId(), element);
		if (element instanceof StateNode) {
			StateNode node = (StateNode) element;
			DataUtils.putInSetMap(m_stateIndexByDialogId, node.getDialogId(), node);
			
			DataUtils.putInSetMap(m_stateIndexByDialogIdAndVisitFlagDialogId, node.getDialogId(), node);
			VisitFlagConfig visitFlagConfig = node.getVisitFlagConfig();
			if(visitFlagConfig!=null){
				List<VisitFlagDialogConfig> dialogConfigs = visitFlagConfig.getDialogs();
				for(VisitFlagDialogConfig d : dialogConfigs){
					DataUtils.putInSetMap(m_stateIndexByDialogIdAndVisitFlagDialogId, d.getDialogId(), node);
				}
				List<String> flagIds= visitFlagConfig.getFlagIds();
				for(String flagId: flagIds){
					DataUtils.putInSetMap(m_stateIndexByVisitFlagId, flagId, node);
				}
			}

		}
	}
	/**
	 * Adds node to the set stored under key, creating the set on first use.
	 */
	protected void addToMap(Map<String, Set<StateNode>> map, StateNode node, String key){
		Set<StateNode> nodeList = map.get(key);
		if(nodeList == null){
			nodeList = new HashSet<StateNode>();
		}
		nodeList.add(node);
		map.put(key, nodeList);
	}

	/**
	 * Runs only active actions, in list order, all at the context from getActionsContext.
	 */
	protected void performActions(List<ActionConfig> actions, Document document, Context context, ChangeEvent event, Locale locale) {
		Context ctx = getActionsContext(document, context);
		for (ActionConfig e : actions) {
			if (e.isActive(document, ctx)) {
				e.executeAction(m_model, document, ctx, event, locale);
			}
		}
	}

	/**
	 * A null list adds nothing; entries without a resolved action are logged and skipped.
	 */
	protected void collectActions(List<IViewAction> actions, List<ActionConfig> config, Document document, Context context) {
		if (config != null) {
			Context ctx = getActionsContext(document, context);
			for (ActionConfig e : config) {
				if (e.getAction() != null) {
					actions.add(new ModelActionDescriptor(e.getAction(), e.getCondition(), m_model, document, ctx));
				} else {
					getLogger().error("action '{}' was not found", e.getId());
				}
			}
		}
	}

	public void performCancelActions(Document document, Context context, ChangeEvent event, Locale locale) {
		performActions(m_cancelActions, document, context, event, locale);
	}

	public void performResumeActions(Document document, Context context, ChangeEvent event, Locale locale) {
		performActions(m_resumeActions, document, context, event, locale);
	}

	public void performForceCloseActions(Document document, Context context, ChangeEvent event, Locale locale) {
		final Context ctx = document.hasGroup(context) ? getActionsContext(document, context) : MapContext.GLOBAL;
		for (ActionConfig e : m_forceCloseActions) {
			if (e.isActive(document, ctx)) {
				e.executeAction(m_model, document, ctx, event, locale);
			}
		}
	}

	/*
	 * Returns the context to be used when executing an action at the specified
	 * context Should not depend on the current state of the wizard
	 */
	public Context getActionsContext(Document document, Context context) {
		// Returns the caller's context unchanged; every action method routes through this, so
		// overriding it moves where all wizard actions run.
		return context;
	}

	@Override
	public boolean isEnabled(Document document, Context context) {
		if(m_enable != null){
			Object b = m_enable.evaluate(document, context);
			return b != null ? Boolean.TRUE.equals(b) : m_defaultEnable; 
		}
		return true;
	}

	@Override
	public boolean supportsGoTo() {
		return m_supportsGoto;
	}

	@Override
	public boolean supportsReverse() {
		return m_supportsReverse;
	}

	public Collection<WizardElement> getAllPossibleStates() {
		return m_stateIndex.values();
	}
	
	@Override
	public boolean isRowDependent() {
		return false;
	}

	//dependent
	@Override
	public void sourceChanged(ChangeSource changeSource, Document document, Context context, ChangeEvent event) {
		//if we have a state binder
		if(m_stateStore != null){
			m_stateStore.initialize(document);
		}
		
		//Let's see if the concerned node is a model node
		if(m_stateIndexByModelId != null){
			if(changeSource != null && changeSource instanceof ModelNode){
				ModelNode node = (ModelNode)changeSource;
				Collection<StateNode> states = m_stateIndexByModelId.get(node.getId());
				if((node instanceof EntryModel || node instanceof ModelInstance) && states != null){
					updateVisitFlags(document, context, event, states, false);
				}
			}
		}
	}

	@Override
	public void updateVisitFlags(ModelConfiguration model, Document document, Context context, ChangeEvent e, boolean includeImported) {
		if(m_stateIndexByVisitFlagId!=null){
			for(Set<StateNode> nodes : m_stateIndexByVisitFlagId.values()){
				updateVisitFlags(document, context, e, nodes, includeImported);
			}
		}
	}

	/**
	 * Recomputes content and visit flags for the given states. A state with flag ids counts as
	 * having content when any state sharing one of its flags has content. Flags and the content
	 * mark are only written when the content changed, or always when imported values are included.
	 */
	protected void updateVisitFlags(Document document, Context context, ChangeEvent event, Collection<StateNode> nodes, boolean includeImported) {
		VisitFlagConfig visitFlagConfig;
		List<String> flagIds;
		Set<String> updatedFlagIds = new HashSet<String>();
		
		Exception ex;
		Context modelContext = MapContext.GLOBAL;//the model instance contexts
		for(StateNode node : nodes){
			ex = null;
			visitFlagConfig = node.getVisitFlagConfig();
			ValueIndicator hasContentIndicator = new ValueIndicator(false); //because if there is no visit flag => we cannot guess globally if we have a content => we simply rely on whether the (dialog) has content
			if(visitFlagConfig != null && !DataUtils.isEmpty(visitFlagConfig.getFlagIds())){
				flagIds = visitFlagConfig.getFlagIds();
				for(String flagId : flagIds){
					// Stops at the first flag whose cluster has content; otherwise the indicator
					// of the last flag checked is kept.
					hasContentIndicator = statesContainValue(document, m_stateIndexByVisitFlagId.get(flagId), includeImported);
					if(hasContentIndicator.hasValue()){
						//we don't need anymore, a flag that applies to at least a state in flag cluster has a value/content
						break;
					}
				}
				// A copy, so scanning the own dialog below does not change the cluster result used
				// for the flag values; when the cluster has no content the copy is used without
				// another scan.
				ValueIndicator hasContentIndicatorForThisDialog = new ValueIndicator(hasContentIndicator);
				if(hasContentIndicator.hasValue()){
					//at this point we need to know if content is available for this dialog
					hasContentIndicatorForThisDialog = stateContainsValue(null, node.getId(), node.getDialogId(), document, includeImported);
				}
				
				// Skips writing when the stored content mark already matches, unless imported
				// values are included, which always rewrites.
				if(includeImported || hasContentIndicatorForThisDialog.hasValue() != node.hasContent(document, modelContext)){
					node.setHasContent(document, modelContext, hasContentIndicatorForThisDialog.hasValue(), event);
					for(ModelInstance flag : visitFlagConfig.getFlags()){
						try{
							if(flag.isEnabled(document, modelContext)){
								// A flag becomes TRUE when the cluster has content, or, with imported values
								// included, when an imported value exists. Otherwise it is set to null.
								boolean complete = hasContentIndicator.hasValue() || (includeImported && Boolean.TRUE.equals(hasContentIndicator.hasImportedValue()));
								flag.updateValue(document, modelContext, complete ? Boolean.TRUE : null, event, ModelInstance.UpdateFlags.USER);
							}
						}catch(GroupException e){
							ex = e;
						}catch(ContextException e){
							ex = e;
						}catch(ConstraintsException e){
							ex = e;
						}
						if(ex != null){
							getLogger().error("error updating flag {}{} of state {} to {}", flag, modelContext, node.getId(), hasContentIndicator, ex);
						}
					}	
				}
				if(hasContentIndicator.hasValue()){
					updatedFlagIds.addAll(visitFlagConfig.getFlagIds());
				}
			}else{
				// In this branch the indicator is always the fresh false one from above, so the
				// own dialog is always scanned.
				if(!hasContentIndicator.hasValue()){
					hasContentIndicator = stateContainsValue(null, node.getId(), node.getDialogId(), document, includeImported);
				}
				node.setHasContent(document, modelContext, hasContentIndicator.hasValue(), event);
			}
			// Runs for every processed state, whether or not anything was written.
			node.updateComplete(document, modelContext, event);
		}
		//now run again through updated flags to be able to update the complete flag of each state node
		for(String flagId : updatedFlagIds){
			for(StateNode node : m_stateIndexByVisitFlagId.get(flagId)){
				node.updateComplete(document, modelContext, event);
			}	
		}

	}
	
	/**
	 * For each state, checks its visit-flag dialogs through their context providers when it has
	 * some, and its own dialog otherwise. It returns at the first content found; until then the
	 * imported-value indicators of all checks are composed, so the result reports whether any of
	 * them had an imported value.
	 */
	protected ValueIndicator statesContainValue(Document document, Iterable<StateNode> nodes, boolean includeImported){
		ValueIndicator result = ValueIndicator.createFalseValueIndicator();
		VisitFlagConfig visitFlagConfig;
		ValueIndicator hasContent;
		for(StateNode node: nodes){
			visitFlagConfig = node.getVisitFlagConfig();
			if(visitFlagConfig!=null){
				List<VisitFlagDialogConfig> dialogs = visitFlagConfig.getDialogs(); 
				if(!DataUtils.isEmpty(dialogs)){
					for(VisitFlagDialogConfig d : dialogs){
						hasContent = stateContainsValue(d.getDialogContextProvider(), null, d.getDialogId(), document, includeImported);
						result.compose(hasContent);
						//we only need to take one position into account to decide if the field is complete
						if(result.hasValue()){
							return result;
						}
					}
					// A state with flag dialogs is never judged by its own dialog here.
					continue;					
				}
			}
			hasContent = stateContainsValue(null, node.getId(), node.getDialogId(), document, includeImported);
			result.compose(hasContent);
			//we only need to take one position into account to decide if the field is complete
			if(result.hasValue()){
				return result;
			}
		}
		return result;
	}

	/**
	 * Maps a model id to the states whose own or visit-flag dialogs show it, dropping states whose
	 * visit-flag config always ignores that id. The set is stored only when non-empty, and the
	 * return value says whether it was.
	 */
	protected boolean collectStatesWhereNodeAppears(FieldLocationsMap fl, ModelConfiguration model, String modelId) {
		Collection<DialogLocation> locations = fl.getDialogLocations(modelId);
		Set<StateNode> stateNodes = null;
		String dialogId;
		Set<StateNode> nodes;
		if(locations!=null){
			stateNodes = new HashSet<StateNode>();
			for(DialogLocation l : locations){
				dialogId = l.getDialogId();
				
				nodes = m_stateIndexByDialogIdAndVisitFlagDialogId.get(dialogId);
				if(nodes!=null){
					for(StateNode node : nodes){
						if(node.getVisitFlagConfig()==null || !node.getVisitFlagConfig().mustUnconditionallyIgnore(modelId)){
							stateNodes.add(node);
						}	
					}
				}
			}
		}
		if(DataUtils.isEmpty(stateNodes)){
			return false;
		}else{
			m_stateIndexByModelId.put(modelId, stateNodes);
			return true;
		}
	}
	
	/**
	 * Checks each position, either the root context alone or one context per entry of entryNode
	 * (three entries give three contexts). At each position it checks every content field location
	 * of the dialog and returns at the first field with content. Ignore rules apply only when a
	 * state id is given. Without a version descriptor, or when entry contexts cannot be read, the
	 * result is false.
	 */
	protected ValueIndicator stateContainsValue(EntryModel entryNode, String stateId,String dialogId, Document document, boolean includeImported){
		if(m_versionDescriptor != null){
			Context rootContext = MapContext.GLOBAL;
			//for each position, check if it has a content

			List<Context> entryPositions = null;
			if(entryNode == null){
				entryPositions = new ArrayList<Context>(1);
				entryPositions.add(rootContext);
			}else{
				try {
					entryPositions = entryNode.getEntryContexts(document, rootContext);
				} catch (GroupException e) {
					getLogger().error("error retrieving entry contexts for context provider {} at context {}", entryNode.getId(), rootContext, e);
				}
			}
			if(entryPositions != null){
				DialogKey dialogIdObject = new DialogKey(dialogId);
				Collection<ContextKey> dialogContextKeys;
				ValueIndicator hasContent = ValueIndicator.createFalseValueIndicator();				
				VisitFlagConfig visitFlagConfig = null; 
				if(stateId != null){
					WizardElement element = m_stateIndex.get(stateId);
					if(element instanceof StateNode){
						visitFlagConfig = ((StateNode)element).getVisitFlagConfig();	
					}
					
				}
				for(Context modifierContext : entryPositions){
					//retrieve the dialog field locations
					dialogContextKeys = m_versionDescriptor.getControlledValueReferences(m_model, document, modifierContext, dialogIdObject, false, LocationPurpose.CONTENT);
					if(dialogContextKeys!=null){
						String id;
						ModelNode n;
						for(ContextKey key: dialogContextKeys){
							id = key.getId();
							if(visitFlagConfig !=null && visitFlagConfig.mustIgnore(document, modifierContext, id)){
								continue;
							}
							n = m_model.getNode(id);
							try {
								
								hasContent.compose(nodeHasValue(document, key.getContext(), n, includeImported));
								//we only need to take one position into account to decide if the field is complete
								if(hasContent.hasValue()){
									return hasContent;
								}
							} catch (GroupException e) {
								getLogger().error("#stateContainsValue: error", e);
							}
						}
					}	
				}
				return hasContent;
			}
		}
		return ValueIndicator.createFalseValueIndicator();	
	}
	
	
	
	/**
	 * A value only counts when the content flag is also set. The imported value is reported only
	 * when imported values are included, otherwise FALSE.
	 */
	protected ValueIndicator nodeHasValue(Document document, Context context, ModelNode node, boolean includeImported) throws GroupException{
		if(document.hasGroup(context) && node instanceof ModelInstance){
			ModelInstance instance = (ModelInstance) node;
			//the node has content when it has a value and its content flag is set
			if(instance.getValue(document, context) != null && instance.hasContent(document, context)){
				return new ValueIndicator(true);
			}else{
				//Boolean.TRUE only if imported values are included and there is one
				return new ValueIndicator(false, includeImported && instance.getImportedValue(document, context) != null);
			}
		}
		return ValueIndicator.createFalseValueIndicator();
	}
	
	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", getId());
	}
	
	/**
	 * Pairs a content result with a three-way imported flag, where null means not yet known;
	 * compose ORs the content part and lets a known imported value replace null.
	 */
	protected static class ValueIndicator{
		private boolean m_hasValue;
		private Boolean m_hasImportedValue;

		public ValueIndicator(ValueIndicator copy){
			this(copy.hasValue(), copy.hasImportedValue());
		}
		public ValueIndicator(boolean hasValue){
			this(hasValue, null);
		}
		public ValueIndicator(boolean hasValue, Boolean hasImportedValue) {
			m_hasValue = hasValue;
			m_hasImportedValue = hasImportedValue;
		}
		public boolean hasValue() {
			return m_hasValue;
		}
		public void setHasValue(boolean hasValue) {
			this.m_hasValue = hasValue;
		}
		public Boolean hasImportedValue() {
			return m_hasImportedValue;
		}
		public void setHasImportedValue(Boolean hasImportedValue) {
			this.m_hasImportedValue = hasImportedValue;
		}
		public static ValueIndicator createFalseValueIndicator(){
			return new ValueIndicator(false, Boolean.FALSE);
			
		}
		/**
		 * Example: (false, null) composed with (false, FALSE) gives (false, FALSE); composing
		 * (false, TRUE) then gives (false, TRUE). A null argument changes nothing.
		 */
		public void compose(ValueIndicator value) {
			if(value != null){
				this.m_hasValue |= value.hasValue();
				if(value.m_hasImportedValue != null){
					if(this.m_hasImportedValue == null){
						this.m_hasImportedValue = value.m_hasImportedValue; 
					}else{
						//true priority
						this.m_hasImportedValue = this.m_hasImportedValue || value.m_hasImportedValue;
					}
				}
			}
		}
		
	}
	/*
	 * 4 cases
	 */
	protected enum TargetState {
		SAME_OR_NEXT(true, true),
		SAME_OR_PREVIOUS(false, true),
		NEXT(true, false),
		PREVIOUS(false, false);
		
		private boolean m_forwards;
		private boolean m_same;
		
		TargetState(boolean forwards, boolean same) {
			m_forwards = forwards;
			m_same = same;
		}
		
		public boolean forwards() {
			return m_forwards;
		}
		
		public boolean same() {
			return m_same;
		}
	}

}
