/*
 * Base of the nodes that write a single value. buildDependencies resolves the target id to a
 * ModelInstance and fixes the revert and lenient flags from the node and its import map.
 * importData checks category and condition, asks the subclass for the value, and writes it only
 * when it differs from the current one. Each write updates the target, marks the value as imported
 * and appends an ImportResult, and only then does importData return true.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.imports.ImportResult;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Import node that writes one value into one model node, the target, in the active context. An
 * empty (null) value clears the target only when empty imports are reverted: by the node's
 * revertEmptyImport attribute, else by the map's defaultRevertEmptyImports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "simpleAbstractImportNodeType")
@XmlSeeAlso({ AbstractSimpleSourcedNode.class, CustomImporterNode.class })
public abstract class AbstractSimpleNode extends AbstractImportNode
{
    /**
     * Id of the model node the value is written into.
     */
    @XmlAttribute(name = "target", required = true)
    private String m_target;

    // Null when the attribute is absent, which lets the map's default decide.
    @XmlAttribute(name = "revertEmptyImport", required = false)
    private Boolean m_revertEmptyImport;

    // Stays null when the target id does not name a ModelInstance, and then the node never
    // imports.
    @XmlTransient
    private ModelInstance m_targetNode;
    // This flag and m_lenient are copied from the import map at build time, so later changes on
    // the map do not reach an already built node.
    @XmlTransient
    private boolean m_revertEmpty;
    @XmlTransient
    private boolean m_lenient;

    @Override
    public void buildDependencies(XPath xpathFactory, ModelConfiguration modelConfig, ParserProvider provider,
            ImportMap importMap, Set<String> parentKeys)
    {
        super.buildDependencies(xpathFactory, modelConfig, provider, importMap, parentKeys);
        Object node = modelConfig.getNode(m_target);
        if (node instanceof ModelInstance)
        {
            m_targetNode = (ModelInstance) node;
        }
        else
        {
            getLogger().error("Import node {}: target '{}' is not a value node of the model", this, m_target);
        }
        // Example: revertEmptyImport="false" wins over a map default of true; when the attribute
        // is absent, the map default decides.
        m_revertEmpty = m_revertEmptyImport != null
            ? m_revertEmptyImport.booleanValue()
            : importMap.mustRevertEmptyImportsByDefault();
        m_lenient = importMap.isLenient();
    }

    /**
     * Reads the value to write into the target from the source.
     * 
     * @return the value, or null for an empty source
     */
    protected abstract Object getValueToImport(Node source, ModelConfiguration modelConfig, Document model,
            Context activeContext) throws ImportException, ConstraintsException;

    /**
     * Writes the value into the target. A value the target rejects aborts the import, unless the
     * map is lenient: the value is then logged and skipped.
     */
    @Override
    public boolean importData(Node source, ModelConfiguration modelConfig, Document model, Context activeContext,
            Set<String> requestedCategoryIds, List<ImportResult> results) throws ImportException
    {
        if (m_targetNode == null || !mustImport(source, model, activeContext, requestedCategoryIds))
        {
            return false;
        }
        try
        {
            Object value = getValueToImport(source, modelConfig, model, activeContext);
            // An empty source leaves the target alone unless reverting is on. In that case null is
            // written below to clear it.
            if (value == null && !m_revertEmpty)
            {
                return false;
            }
            Object oldValue = m_targetNode.getValue(model, activeContext);
            // Equal values are skipped, so a repeated import adds no result and returns false.
            if (Objects.equals(oldValue, value))
            {
                return false;
            }
            // The update comes first. If the target rejects the value with a ConstraintsException,
            // nothing is recorded as imported and no result is added.
            m_targetNode.updateValue(model, activeContext, value, new ChangeEvent(), ModelInstance.UpdateFlags.INTERNAL);
            m_targetNode.setImportedValue(model, activeContext, value);
            results.add(new ImportResult(m_target, activeContext, oldValue, value, getSource()));
            return true;
        }
        catch (ImportException ex)
        {
            // Rethrown unchanged so the general Exception handler below cannot swallow it.
            throw ex;
        }
        catch (ConstraintsException ex)
        {
            // Without leniency, one rejected value aborts the whole import.
            if (!m_lenient)
            {
                throw new ImportException("Import failed: value from " + getSource() + " rejected by " + m_target, ex);
            }
            getLogger().warn("Import: value from {} rejected by {} in {}, skipped", getSource(), m_target, activeContext, ex);
        }
        catch (Exception ex)
        {
            // Any other failure is only logged; the node reports no change and the import goes on.
            getLogger().error("Import: error importing {} into {} in {}", getSource(), m_target, activeContext, ex);
        }
        return false;
    }

    /**
     * @return the id of the model node the value is written into
     */
    protected String getTarget()
    {
        return m_target;
    }

    @Override
    protected String getStateStr()
    {
        return ToStringFormatter.format(super.getStateStr(),
                "target", m_target,
                "revertEmptyImport", m_revertEmptyImport);
    }
}
