/*
 * Holds the top-level node list and a flat index of every registered node by id, and dispatches
 * value reads and writes by id to the node found there. initialize must run before
 * buildDependencies, because the index it fills is what getNode serves during the build. The
 * version descriptor supplies the major version and the mapping properties, so until it is
 * attached those return null. Document-level operations work on the global group and walk only the
 * top-level nodes, and every change of the value base sets the changed indicator to true.
 */
package com.calbetra.model.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelInstance.UpdateFlags;
import com.calbetra.model.ModelNode;
import com.calbetra.model.NodeParent;
import com.calbetra.model.NodeRegistry;
import com.calbetra.model.action.AlertReference;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The model of a version: the top of the node tree and the registry of its nodes. The subclass
 * holds what model.xml declares (the nodes, the prototypes...).
 * <p>
 * Its life: read from the file, {@link #initialize()} places every node in the tree and registers
 * it; the version then attaches itself ({@link #setVersionDescriptor(BuildContext)}) and calls
 * {@link #buildDependencies(BuildContext, ParserProvider)}, which compiles the expressions once
 * every node can be found.
 */
@XmlTransient
public abstract class AbstractModel implements ModelConfiguration, NodeRegistry, IInitializable, AdapterBase {

	/** The nodes of every level by id, in the order of the file. */
	@XmlTransient
	private final Map<String, ModelNode> m_nodesIndex = new LinkedHashMap<String, ModelNode>();

	/**
	 * Set by setVersionDescriptor or, while still null, by the first buildDependencies call; a
	 * later buildDependencies never replaces it.
	 */
	@XmlTransient
	private BuildContext m_versionDescriptor;

	/**
	 * Parser provider of the latest buildDependencies call, null before the first one.
	 */
	@XmlTransient
	private ParserProvider m_expressionScope;

	/**
	 * @return the nodes declared at the top level of the model
	 */
	protected abstract List<? extends ModelNode> getNodes();

	/**
	 * @return the prototypes of the model, or null when it declares none
	 */
	protected abstract AbstractPrototypesNode getPrototypesNode();

	/**
	 * Places the nodes in the tree and registers them, then the prototypes, which are not
	 * registered.
	 */
	@Override
	public void initialize() {
		// Clearing first lets initialize run again; otherwise every node of a second run would be
		// reported as a duplicate and the old instances would stay in the index.
		m_nodesIndex.clear();
		for (ModelNode node : getNodes()) {
			node.initializeNode(this, this, true);
		}
		if (getPrototypesNode() != null) {
			getPrototypesNode().initialize(this, this);
		}
	}

	@Override
	public void registerNode(ModelNode node) {
		// A second node with the same id is reported and left out, so lookups keep finding the
		// first.
		if (node.getId() == null) {
			// A node without an id cannot be indexed, so it is only logged and stays unreachable
			// through getNode.
			getLogger().error("node without id in model {}: {}", getMajorVersion(), node);
		} else if (m_nodesIndex.containsKey(node.getId())) {
			getLogger().error("duplicate node id '{}' in model {}: {} is ignored, {} is kept", node.getId(),
					getMajorVersion(), node, m_nodesIndex.get(node.getId()));
		} else {
			// The LinkedHashMap keeps insertion order, so getAllNodes lists the nodes in the order
			// they were registered.
			m_nodesIndex.put(node.getId(), node);
		}
	}

	/**
	 * Compiles the expressions of the prototypes, then of the nodes, which may inherit from them.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		// A descriptor attached earlier through setVersionDescriptor takes precedence over the
		// build context passed here.
		if (m_versionDescriptor == null) {
			m_versionDescriptor = context;
		}
		m_expressionScope = parserProvider;
		ExpressionParser parser = parserProvider.getParser();
		if (getPrototypesNode() != null) {
			getPrototypesNode().buildDependencies(context, this, parser);
		}
		for (ModelNode node : getNodes()) {
			node.buildDependencies(context, this, parser);
		}
	}

	/**
	 * Always overwrites, whether called before or after buildDependencies.
	 */
	public void setVersionDescriptor(BuildContext versionDescriptor) {
		m_versionDescriptor = versionDescriptor;
	}

	@Override
	public BuildContext getVersionDescriptor() {
		return m_versionDescriptor;
	}

	@Override
	public String getMajorVersion() {
		// Null until a descriptor is attached, which also makes the log messages of this class
		// show a null version.
		return m_versionDescriptor != null ? m_versionDescriptor.getVersion() : null;
	}

	@Override
	public ParserProvider getExpressionScope() {
		return m_expressionScope;
	}

	/**
	 * The model is the global level: it has no id and no parent.
	 */
	@Override
	public String getId() {
		return null;
	}

	@Override
	public NodeParent getParent() {
		return null;
	}

	/**
	 * @return no keys: the nodes of the top level live in the global group
	 */
	@Override
	public Set<String> getContextKeys() {
		return Collections.emptySet();
	}

	@Override
	public ModelNode getNode(String id) {
		// The one-argument lookup is silent: an unknown id gives null without a log entry.
		return getNode(id, true);
	}

	@Override
	public ModelNode getNode(String id, boolean silent) {
		ModelNode node = m_nodesIndex.get(id);
		if (node == null && !silent) {
			getLogger().error("there is no node '{}' in model {}", id, getMajorVersion());
		}
		return node;
	}

	@Override
	public Collection<ModelNode> getAllNodes() {
		// A read-only view rather than a copy, so nodes registered later appear in it.
		return Collections.unmodifiableCollection(m_nodesIndex.values());
	}

	@Override
	public <T> T getPrototype(ModelNode node, Class<T> type) {
		// Without a prototypes node every lookup gives null.
		if (getPrototypesNode() == null) {
			return null;
		}
		ModelNode prototype = getPrototypesNode().getPrototype(node);
		// A prototype of another class than the one requested is treated as absent instead of
		// failing with a cast error.
		return type.isInstance(prototype) ? type.cast(prototype) : null;
	}

	/**
	 * @return the value node with the id; an unknown id or another kind of node is logged and
	 *         gives null
	 */
	protected ModelInstance getInstance(String id) {
		// A non-silent lookup, so unknown ids are logged here; getValue and updateValue then
		// return null instead of throwing.
		ModelNode node = getNode(id, false);
		if (node != null && !(node instanceof ModelInstance)) {
			getLogger().error("node '{}' of model {} has no value: it is a {}", id, getMajorVersion(),
					node.getNodeTypeName());
			return null;
		}
		return (ModelInstance) node;
	}

	@Override
	public Object getValue(Document document, Context context, String id) throws ContextException, GroupException {
		ModelInstance instance = getInstance(id);
		return instance == null ? null : instance.getValue(document, context);
	}

	@Override
	public AlertReference updateValue(Document document, Context context, String id, Object value,
			ChangeEvent event, UpdateFlags flags) throws GroupException, ContextException, ConstraintsException {
		ModelInstance instance = getInstance(id);
		return instance == null ? null : instance.updateValue(document, context, value, event, flags);
	}

	/**
	 * Creates the global group if the document has none, gives a new document the major version
	 * of this model, then initializes the top-level nodes, which initialize their rows.
	 */
	@Override
	public ChangeEvent initialize(Document document) {
		// The global group has to exist before the top-level nodes initialize themselves into it.
		if (!document.hasGroup(MapContext.GLOBAL)) {
			document.createGlobalGroup();
		}
		// A document that already has a version keeps it; only one without a version takes the
		// model's.
		if (document.getMajorVersion() == null) {
			document.setMajorVersion(getMajorVersion());
		}
		// A single event collects the changes of all top-level nodes and is returned to the
		// caller.
		ChangeEvent event = new ChangeEvent();
		for (ModelNode node : getNodes()) {
			node.initialize(document, MapContext.GLOBAL, event);
		}
		return event;
	}

	@Override
	public void recalculateValueBase(Document document) {
		for (ModelNode node : getNodes()) {
			// Each node gets its own try, so one failing node does not stop the others; only
			// GroupException is caught and logged, while any other exception still propagates.
			try {
				node.recalculate(document, MapContext.GLOBAL);
			} catch (GroupException e) {
				getLogger().error("#recalculateValueBase: node {} cannot be recalculated", node.getId(), e);
			}
		}
	}

	/**
	 * Sets the changed indicator to true, unless the change is the one of the indicator itself.
	 */
	@Override
	public void valueBaseChanged(ModelInstance node, Document document, ChangeEvent event) {
		String changedIndicatorId = getChangedIndicatorId();
		// Skips the indicator's own update so that, if that update is reported here as well, it
		// does not set the indicator again.
		if (changedIndicatorId == null || changedIndicatorId.equals(node.getId())) {
			return;
		}
		try {
			// Any failure of the indicator update is logged and not passed on to the caller of
			// valueBaseChanged.
			updateValue(document, MapContext.GLOBAL, changedIndicatorId, Boolean.TRUE, event, UpdateFlags.INTERNAL);
		} catch (Exception e) {
			getLogger().error("#valueBaseChanged: the changed indicator '{}' cannot be set after a change of '{}'",
					changedIndicatorId, node.getId(), e);
		}
	}

	@Override
	public Properties getChangeHandlerClassMappings() {
		// Both mapping lookups return null until a version descriptor is attached.
		return m_versionDescriptor == null ? null
				: m_versionDescriptor.getProperties(BuildContext.MessageKey.MODEL_CHANGE_HANDLER_MAPPINGS);
	}

	@Override
	public Properties getValueRounderClassMappings() {
		return m_versionDescriptor == null ? null
				: m_versionDescriptor.getProperties(BuildContext.MessageKey.MODEL_VALUE_ROUNDER_MAPPINGS);
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "version", getMajorVersion(), "nodes", m_nodesIndex.size());
	}
}
