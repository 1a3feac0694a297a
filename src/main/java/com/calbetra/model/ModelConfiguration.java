package com.calbetra.model;

import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ParserProvider;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.action.AlertReference;

import java.util.Collection;
import java.util.Properties;

/**
 * The form model of a version: the nodes read from model.xml, joined with the version that loaded
 * them. It is the top of the node tree (the global level, whose context is
 * {@link com.calbetra.data.MapContext#GLOBAL}), indexes every node by id and gives access to the
 * values of a document by node id.
 */
public interface ModelConfiguration extends NodeParent, Configuration {

	/**
	 * @return the version this model belongs to, or null before it was attached to one
	 */
	BuildContext getVersionDescriptor();

	/**
	 * @return the major version of the documents of this model, which is the version's id
	 */
	String getMajorVersion();

	/**
	 * @return the parsers the model's expressions are compiled with
	 */
	ParserProvider getExpressionScope();

	/**
	 * @return the node with the id, at any level, or null
	 */
	ModelNode getNode(String id);

	/**
	 * @param silent
	 *            false to log an error when there is no such node
	 * @return the node with the id, at any level, or null
	 */
	ModelNode getNode(String id, boolean silent);

	/**
	 * @return every node of the model, at any level
	 */
	Collection<ModelNode> getAllNodes();

	/**
	 * @return the prototype declared for the type of the node, if it is of the given class; null
	 *         otherwise. A prototype is not its own prototype.
	 */
	<T> T getPrototype(ModelNode node, Class<T> type);

	/**
	 * @return the value of the value node with the id in the context
	 */
	Object getValue(Document document, Context context, String id) throws ContextException, GroupException;

	/**
	 * Sets the value of the value node with the id in the context.
	 *
	 * @return the alert a change handler asks to show, or null
	 */
	AlertReference updateValue(Document document, Context context, String id, Object value, ChangeEvent event,
			UpdateFlags flags) throws GroupException, ContextException, ConstraintsException;

	/**
	 * Writes the initial state of every node in a document: its global group, the default and
	 * calculated values, the minimum rows of the tables.
	 *
	 * @return the changes made
	 */
	ChangeEvent initialize(Document document);

	/**
	 * Recalculates every node of the document, for example after an import.
	 */
	void recalculateValueBase(Document document);

	/**
	 * Told by a value node that its value changed in the document; marks the document as changed
	 * through the changed indicator node.
	 */
	void valueBaseChanged(ModelInstance node, Document document, ChangeEvent event);

	/**
	 * @return the id of the value node that records that the document was changed, or null
	 */
	String getChangedIndicatorId();

	/**
	 * @return the ids of the nodes whose values are recomputed whenever the rules are applied
	 */
	Iterable<String> getTransientNodesIds();

	/**
	 * @return the class names of the change handler functions by key
	 */
	Properties getChangeHandlerClassMappings();

	/**
	 * @return the class names of the value rounder functions by key
	 */
	Properties getValueRounderClassMappings();
}
