/*
 * Keeps one prototype node per node type name and drives those prototypes through the model's
 * setup phases. A subclass supplies the raw prototype array. initialize() registers that array
 * into a map keyed by type name, and then initializes what the map holds. buildDependencies()
 * walks the same map, so it relies on initialize() having filled it first. getPrototype() lets a
 * node look up the prototype registered for its own type.
 */
package com.calbetra.model.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.model.NodeRegistry;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.NodeParent;
import com.calbetra.model.ModelNode;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlTransient;

@XmlTransient
public abstract class AbstractPrototypesNode implements AdapterBase {

    @XmlTransient
    private Map<String, ModelNode> m_prototypes;

    public AbstractPrototypesNode() {
        m_prototypes = new HashMap<String, ModelNode>();
    }

    protected void initialize(NodeRegistry model,
                              NodeParent parent) {

        ModelNode[] prototypes = getPrototypes();

        for (ModelNode prototype : prototypes) {
            registerPrototype(prototype);
        }
        // Runs only after every prototype has been registered, so only the last prototype per type
        // name is initialized. Replaced duplicates are skipped.
        for (ModelNode prototype : m_prototypes.values()) {
            prototype.initializeNode(model, parent, false);
        }
    }

    protected void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser) {
        for (ModelNode prototype : m_prototypes.values()) {
            prototype.buildDependencies(buildContext, model, parser);
        }
    }

    protected abstract ModelNode[] getPrototypes();

    protected void registerPrototype(ModelNode prototype) {

        if (prototype != null) {
            // put returns the replaced entry, which drives the override warning below. Null
            // prototypes are ignored silently.
            ModelNode previouslyDefined = m_prototypes.put(prototype.getNodeTypeName(), prototype);
            if (previouslyDefined != null) {
                getLogger().warn("prototype {} has overridden a previously defined " +
                                 "prototype for node type {}: ",
                                 new Object[] {prototype, prototype.getNodeTypeName(), previouslyDefined});
            }
        }
    }

    public ModelNode getPrototype(ModelNode node) {
        if (node == null || node.getNodeTypeName() == null) {
            return null;
        }

        ModelNode reg = m_prototypes.get(node.getNodeTypeName());
        // Returns null when the node is itself the registered prototype, so a prototype never
        // resolves to itself.
        if (reg != node) {
            return reg;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return ToStringFormatter.format(this, new Object[] {
            "prototypes", getPrototypes()
        });
    }
}
