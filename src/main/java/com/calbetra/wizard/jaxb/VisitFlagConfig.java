/*
 * Visit-flag settings of one state: flag ids resolved to model instances, per-dialog validation
 * settings, and ignore-node rules indexed by node id. StateNode.buildDependencies calls
 * buildDependencies here and then registers itself with each resolved flag; the flags, dialogs and
 * ignore index are meant to be read only after that build.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.text.DataUtils;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.ModelNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "visitFlagType")
public class VisitFlagConfig implements AdapterBase {

    /**
     * Raw model node ids from the XML, resolved to m_flags during the build.
     */
    @XmlElements(@XmlElement(name = "flagId", required = false))
    private List<String> m_flagIds = new ArrayList<String>();

    /**
     * Only ids that resolve to a ModelInstance end up here. Ids that fail to resolve are logged
     * and left out.
     */
    @XmlTransient
    private List<ModelInstance> m_flags;

    @XmlElements(@XmlElement(name = "dialog", type = VisitFlagDialogConfig.class))
    private List<VisitFlagDialogConfig> m_dialogs = new ArrayList<VisitFlagDialogConfig>();

    @XmlElements(@XmlElement(name = "ignoreNode", type = IgnoreNode.class))
    private List<IgnoreNode> m_ignoreNodes = new ArrayList<IgnoreNode>();

    /**
     * Built from m_ignoreNodes during the build, keyed by node id. A later definition for the same
     * id replaces an earlier one.
     */
    @XmlTransient
    private Map<String, IgnoreNode> m_ignoreNodesIndex;

    public List<String> getFlagIds() {
        return m_flagIds;
    }

    public List<ModelInstance> getFlags() {
        return m_flags;
    }

    public void buildDependencies(StateNode state, BuildContext version, ModelConfiguration model, ExpressionParser parser) {
        // Cleared first, so a repeated build does not keep flags from an earlier run.
        m_flags = DataUtils.clearList(m_flags);
        if (!DataUtils.isEmpty(m_flagIds)) {
            for (String visitFlagId : m_flagIds) {
                ModelNode node = model.getNode(visitFlagId, true);
                if (node == null) {
                    getLogger().error("visitFlagId '{}' for state '{}' does not correspond to a model node in model {}",
                            visitFlagId,
                            state.getId(),
                            model.getMajorVersion());
                } else if (!(node instanceof ModelInstance)) {
                    getLogger().error("visitFlagId '{}' for state '{}' does not correspond to an {} in model {} (it's a {})",
                            visitFlagId,
                            state.getId(),
                            ModelInstance.class.getName(),
                            model.getMajorVersion(),
                            node.getClass().getName());
                } else {
                    m_flags.add((ModelInstance) node);
                }
            }

            // Load additional config for each dialog: contextProvider used to compute additional rules
            if (m_flags.size() > 0) {
                for (VisitFlagDialogConfig dialogConfig : m_dialogs) {
                    dialogConfig.buildDependencies(state, version, model, parser);
                }
            }
        }
        // Index ignore node configs
        m_ignoreNodesIndex = new HashMap<String, IgnoreNode>(m_ignoreNodes.size());
        for (IgnoreNode ignoreNode : m_ignoreNodes) {
            ignoreNode.buildDependencies(state, version, model, parser);
            // On a duplicate node id, the error is logged and the later rule stays in the index.
            IgnoreNode prev = m_ignoreNodesIndex.put(ignoreNode.getNodeId(), ignoreNode);
            if (prev != null) {
                getLogger().error("visitFlag config for state '{}' contains multiple 'ignoreNode's definitions for node '{}'", state.getId(), ignoreNode.getNodeId());
            }
        }
    }

    public List<VisitFlagDialogConfig> getDialogs() {
        return m_dialogs;
    }

    public boolean mustIgnore(Document doc, Context context, String nodeId) {
        // A node id without an ignore rule is not ignored. Otherwise the rule decides for the
        // given document and context.
        IgnoreNode ignoreNode = DataUtils.getValue(m_ignoreNodesIndex, nodeId);
        return ignoreNode != null && ignoreNode.mustIgnore(doc, context);
    }

    public boolean mustUnconditionallyIgnore(String nodeId) {
        // Same lookup as mustIgnore, but asks the rule whether it ignores without looking at any
        // document.
        IgnoreNode ignoreNode = DataUtils.getValue(m_ignoreNodesIndex, nodeId);
        return ignoreNode != null && ignoreNode.mustUnconditionallyIgnore();
    }

    @Override
    public String toString() {
        return ToStringFormatter.format(this,
                "flagIds", m_flagIds,
                "dialogs", m_dialogs,
                "ignoreNodes", m_ignoreNodes);
    }
}
