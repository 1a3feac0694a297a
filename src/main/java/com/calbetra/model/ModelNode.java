/*
 * Declares the lifecycle of a model node and its queries against a document. The tree is built
 * first: initializeNode places each node under its parent and registers it on the first pass.
 * buildDependencies then compiles expressions, and it runs only once every node is placed, so that
 * expressions can find the nodes they name. For each new data group, initialize writes the node's
 * starting state, and recalculate later re-evaluates that state and propagates the change. State
 * queries come in pairs: one finds the data element from the document and context, the other reads
 * an element the caller already holds.
 */
package com.calbetra.model;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.DataElement;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.event.ChangeSource;
import com.calbetra.event.Dependent;
import com.calbetra.expression.ExpressionParser;

import java.util.Locale;

/**
 * A node of the form model loaded from model.xml: a value, a table, a dictionary... Its state in
 * a document lives in the data element with the node's id in the group of a context; the node
 * knows how to initialize, recalculate and query that state. Nodes notify their dependents when
 * their state changes and follow the expressions they depend on.
 */
public interface ModelNode extends ModelItem, ChangeSource, Dependent {

	/**
	 * @return the parent of this node: the model or a table
	 */
	NodeParent getParent();

	/**
	 * @return the name of the node's type (for example INTEGER or TABLE), under which prototypes
	 *         are registered
	 */
	String getNodeTypeName();

	/**
	 * Places the node in the tree: sets its parent and, on the first pass, registers it.
	 *
	 * @param registry
	 *            the registry of the model
	 * @param parent
	 *            the parent of the node
	 * @param first
	 *            true on the first pass, which registers the node; false for nodes that must not
	 *            be registered, such as prototypes
	 */
	void initializeNode(NodeRegistry registry, NodeParent parent, boolean first);

	/**
	 * Compiles the node's expressions against the model and registers the node with what it
	 * depends on. Runs once all nodes are placed in the tree.
	 */
	void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser);

	/**
	 * Writes the initial state of the node in a new data group of the document.
	 *
	 * @param event
	 *            collects the changes; may be null
	 */
	void initialize(Document document, Context context, ChangeEvent event);

	/**
	 * Re-evaluates the node's state in the context and propagates the change.
	 *
	 * @return the changes made
	 */
	ChangeEvent recalculate(Document document, Context context) throws GroupException;

	/**
	 * Tells whether the node accepts input in the context; the DataElement overload reads the same
	 * state from an element already found.
	 */
	boolean isEnabled(Document document, Context context) throws GroupException;

	boolean isEnabled(DataElement element);

	/**
	 * Tells whether the node itself is visible in the context.
	 */
	boolean isVisible(Document document, Context context) throws GroupException;

	boolean isVisible(DataElement element);

	/**
	 * Tells whether the node is visible within its parent, which is a separate state from
	 * isVisible.
	 */
	boolean isVisibleInParent(Document document, Context context) throws GroupException;

	boolean isVisibleInParent(DataElement element);

	/**
	 * Tells whether the view should give focus to the node.
	 */
	boolean isFocusRequired(Document document, Context context) throws GroupException;

	boolean isFocusRequired(DataElement element);

	/**
	 * @return the value of a named property of the node (enabled, visible, label...) in the context
	 */
	Object getProperty(Document document, Context context, String name) throws GroupException;

	/**
	 * Returns the label in the locale, resolved through the version's build context; the overload
	 * with resolveMarkup chooses whether markup in the label is resolved.
	 */
	String getLabelText(BuildContext buildContext, Document document, Context context, Locale locale)
			throws GroupException;

	String getLabelText(BuildContext buildContext, Document document, Context context, Locale locale,
			boolean resolveMarkup) throws GroupException;

	/**
	 * Returns the description in the locale; it is looked up in the same way as the label.
	 */
	String getDescriptionText(BuildContext buildContext, Document document, Context context, Locale locale)
			throws GroupException;

	/**
	 * @return true if the label is computed from the document rather than read from the bundles
	 */
	boolean labelIsDynamic();
}
