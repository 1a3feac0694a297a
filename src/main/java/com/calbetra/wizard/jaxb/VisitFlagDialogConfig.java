/*
 * Settings for one dialog checked when a visit-flagged state updates its completeness. The build
 * fills in a missing dialog id from the owning state and resolves the optional context provider to
 * an EntryModel. StateNode.updateComplete validates the dialog once per provider entry, or once in
 * the caller's context when no provider was resolved.
 */
package com.calbetra.wizard.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelNode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "visitFlagDialogType")
public class VisitFlagDialogConfig implements AdapterBase {

    /**
     * Optional in the XML. When absent, the build copies the owning state's dialog id.
     */
    @XmlAttribute(name = "id", required = false)
    private String m_dialogId;

    /**
     * Model node id of the context provider, resolved into m_dialogContextProvider during the
     * build.
     */
    @XmlElement(name = "contextProvider", required = false)
    private String m_dialogContextProviderId;

    /**
     * Stays null when no id was given or the id did not resolve to an EntryModel. updateComplete
     * then validates once, without entries.
     */
    @XmlTransient
    private EntryModel m_dialogContextProvider;

    public String getDialogId() {
        return m_dialogId;
    }

    public EntryModel getDialogContextProvider() {
        return m_dialogContextProvider;
    }

    public void buildDependencies(StateNode state, BuildContext version, ModelConfiguration model, ExpressionParser parser) {
        // Resolve flag-specific dialog properties
        if (m_dialogId == null) {
            m_dialogId = state.getDialogId();
        }
        // An id that is unknown, or that names a node other than an EntryModel, is only logged,
        // and the provider stays unset.
        if (m_dialogContextProviderId != null) {
            ModelNode node = model.getNode(m_dialogContextProviderId, true);
            if (node == null) {
                getLogger().error("visitFlagDialogContextProvider {} does not correspond to a model node in model {}",
                        m_dialogContextProviderId,
                        model.getMajorVersion());
            } else if (!(node instanceof EntryModel)) {
                getLogger().error("visitFlagDialogContextProvider {} does not correspond to an {} in model {} (it's a {})",
                        m_dialogContextProviderId,
                        EntryModel.class.getName(),
                        model.getMajorVersion(),
                        node.getClass().getName());
            } else {
                m_dialogContextProvider = (EntryModel) node;
            }
        }
    }
}
