/*
 * Implements a wizard loop that repeats its child states once per entry of an entry model.
 * setWizard registers the loop and its children and ties each StateNode to the loop.
 * buildDependencies then compiles the enable expression, resolves the context provider and builds
 * the initial transitions and children. Both calls must come before size, getCurrentContext or
 * getInitialVisitableNode give meaningful results. The current entry index is an INTEGER element
 * in the document group at the given context. Only reset and proceed write it, and any read
 * failure falls back to index 0.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.data.Group;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;
import com.calbetra.wizard.VisitableElement;
import com.calbetra.wizard.WizardElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of states run once per entry of an entry model (the context provider). The loop is not
 * a step itself: a transition to it resets it (or advances it, from one of its own states) and
 * leads to its first active initial element. Its states read and write in the context of the
 * current entry (StateNode.getLocalContext). The current entry index is kept in the document, in
 * the group of the wizard context. A wizard with a loop has loops (WizardNode.hasLoops).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wizardLoopType")
public class WizardLoopNode implements WizardElement, AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * Id of the entry model whose entries the loop runs through.
	 */
	@XmlElement(name = "contextProvider", required = true)
	private String m_contextProviderId;

	/**
	 * Enable condition text, compiled into m_enable and evaluated together with m_defaultEnable by
	 * AbstractVisitableNode.evaluateEnable.
	 */
	@XmlElement(name = "enable", required = false)
	private String m_enableAttr;

	@XmlElement(name = "defaultEnable", required = false)
	private boolean m_defaultEnable = false;

	/**
	 * Candidate first elements, tried in this order by getInitialVisitableNode; an id that does
	 * not name a state or action node is never chosen.
	 */
	@XmlElements(@XmlElement(name = "initialState", type = NextStateNode.class))
	private List<NextStateNode> m_initialStates = new ArrayList<NextStateNode>();

	/**
	 * Only states and visitable actions may be children, and only the StateNode children are tied
	 * back to the loop in setWizard.
	 */
	@XmlElements({ @XmlElement(name = "state", type = StateNode.class),
			@XmlElement(name = "visitableAction", type = VisitableActionNode.class) })
	private List<WizardElement> m_children = new ArrayList<WizardElement>();

	@XmlTransient
	private IExpression m_enable;

	@XmlTransient
	private EntryModel m_contextProvider;

	/**
	 * Set by setWizard and read by getIndexContainerId and getInitialVisitableNode, so setWizard
	 * must run before any index access.
	 */
	@XmlTransient
	private WizardNode m_wizard;

	@Override
	public String getId() {
		return m_id;
	}

	/**
	 * Registers the loop and its elements in the wizard and ties its states to it.
	 */
	@Override
	public void setWizard(WizardNode wizard) {
		m_wizard = wizard;
		wizard.registerNode(this);
		// Marks the owning wizard as having loops; nothing here ever sets it back to false.
		wizard.setHasLoops(true);
		for (WizardElement e : m_children) {
			e.setWizard(wizard);
			if (e instanceof StateNode) {
				((StateNode) e).setLoop(this);
			}
		}
	}

	@Override
	public void buildDependencies(WizardNode wizard, BuildContext context, ModelConfiguration model, ExpressionParser parser) {
		m_enable = ExpressionCompiler.compileExpression(model, parser, m_enableAttr);
		// The node is looked up with the flag true; a null provider id skips the lookup and leads
		// to the error below.
		ModelNode node = m_contextProviderId == null ? null : model.getNode(m_contextProviderId, true);
		// Any node that is not an EntryModel, or no node at all, is only logged. m_contextProvider
		// then stays null, so size gives 0 and getCurrentContext returns the caller's context.
		if (node instanceof EntryModel) {
			m_contextProvider = (EntryModel) node;
		} else {
			getLogger().error("contextProvider '{}' of loop '{}' in wizard '{}' does not correspond to an {} in model {}",
					m_contextProviderId, m_id, wizard.getId(), EntryModel.class.getName(), model.getMajorVersion());
		}
		// Initial transitions are built against the wizard, so their targets are checked against
		// all wizard elements, not only the loop's children.
		for (NextStateNode initial : m_initialStates) {
			initial.buildDependencies(wizard, context, model, parser);
		}
		for (WizardElement child : m_children) {
			child.buildDependencies(wizard, context, model, parser);
		}
	}

	@Override
	public void collectDialogIds(Set<String> dialogIds) {
		for (WizardElement e : m_children) {
			e.collectDialogIds(dialogIds);
		}
	}

	@Override
	public void collectStateIds(Set<String> stateIds) {
		for (WizardElement e : m_children) {
			e.collectStateIds(stateIds);
		}
	}

	@Override
	public boolean isEnabled(Document doc, Context context) {
		return isEnabled(doc, context, false);
	}

	/**
	 * Same rule as for states (AbstractVisitableNode.evaluateEnable).
	 */
	@Override
	public boolean isEnabled(Document doc, Context context, boolean strict) {
		return AbstractVisitableNode.evaluateEnable(m_enable, m_defaultEnable, doc, context, strict);
	}

	/**
	 * Number of entries to run through; 0 when the provider is missing or fails.
	 */
	public int size(Document doc, Context context) {
		if (m_contextProvider != null) {
			try {
				return m_contextProvider.size(doc, context);
			} catch (Exception e) {
				getLogger().error("error reading the size of loop '{}' at context {}", m_id, context, e);
			}
		}
		return 0;
	}

	/**
	 * Goes back to the first entry.
	 */
	public void reset(Document doc, Context context) {
		writeIndex(doc, context, 0);
	}

	/**
	 * True when there is an entry after the current one.
	 */
	public boolean canProceed(Document doc, Context context) {
		// Example: index 1 with 3 entries gives 2 < 3, which is true; index 2 gives 3 < 3, which
		// is false. With no entries the result is false even at index 0.
		return readIndex(doc, context) + 1 < size(doc, context);
	}

	/**
	 * Moves to the next entry; false (and no move) when the current one is the last.
	 */
	public boolean proceed(Document doc, Context context) {
		int index = readIndex(doc, context);
		if (index + 1 < size(doc, context)) {
			// Only a successful move writes, and writing marks the document dirty; a refused move
			// leaves the document untouched.
			writeIndex(doc, context, index + 1);
			return true;
		}
		return false;
	}

	/**
	 * The context of the current entry; the given context when there is no such entry.
	 */
	public Context getCurrentContext(Document doc, Context context) {
		int index = readIndex(doc, context);
		// The index is checked against size so that a stale index does not address a missing
		// entry. Example: index 3 after the table shrank to 2 rows returns the given context.
		if (m_contextProvider != null && index < size(doc, context)) {
			try {
				return m_contextProvider.getEntryContext(doc, context, index);
			} catch (Exception e) {
				getLogger().error("error reading entry {} of loop '{}' at context {}", index, m_id, context, e);
			}
		}
		return context;
	}

	/**
	 * The first initial element whose condition holds for the current entry and which is enabled.
	 * Only states and action nodes are returned.
	 */
	public VisitableElement getInitialVisitableNode(Document doc, Context context) {
		Context entryContext = getCurrentContext(doc, context);
		for (NextStateNode s : m_initialStates) {
			WizardElement e = m_wizard.getNode(s.getId());
			// The condition is evaluated in the entry context, but enablement in the outer
			// context. An id that names a loop, or nothing, fails the instanceof test and is
			// skipped.
			if (e instanceof VisitableElement && s.isActive(doc, entryContext) && e.isEnabled(doc, context)) {
				return (VisitableElement) e;
			}
		}
		// Null means no initial element applies to the current entry.
		return null;
	}

	/**
	 * Example: wizard "w1", loop "children" gives "w1WizardchildrenLoopIndex".
	 */
	private String getIndexContainerId() {
		// Qualified by wizard id and loop id, so loops with different ids, even in different
		// wizards, keep separate indices in the same group.
		return m_wizard.getId() + "Wizard" + m_id + "LoopIndex";
	}

	private int readIndex(Document doc, Context context) {
		try {
			// Without a group at this context the index reads as 0, the same as for a fresh loop.
			if (doc.hasGroup(context)) {
				FlaggedValueElement container = (FlaggedValueElement) doc.getGroup(context).getElement(getIndexContainerId());
				Object value = container == null ? null : container.getValue();
				// A missing element or a non-number value also reads as 0. A cast failure for
				// another element type is caught below and likewise gives 0.
				return value instanceof Number ? ((Number) value).intValue() : 0;
			}
		} catch (Exception e) {
			getLogger().error("error reading the index of loop '{}' at context {}", m_id, context, e);
		}
		return 0;
	}

	private void writeIndex(Document doc, Context context, int index) {
		try {
			// Unlike readIndex, there is no hasGroup check; any exception here is logged and the
			// stored index stays as it was.
			Group g = doc.getGroup(context);
			FlaggedValueElement container = (FlaggedValueElement) g.getElement(getIndexContainerId());
			if (container == null) {
				// The element is created on first write as an INTEGER element, so after reset it
				// always exists.
				container = g.createElement(getIndexContainerId(), Document.ValueType.INTEGER);
			}
			container.setValue(Integer.valueOf(index));
			// Every write flags the document as changed, including a reset to the value already
			// stored.
			doc.setDirty(true);
		} catch (Exception e) {
			getLogger().error("error writing the index of loop '{}' at context {}", m_id, context, e);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "contextProvider", m_contextProviderId);
	}
}
