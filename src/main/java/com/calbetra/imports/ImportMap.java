/*
 * Defines the contract every import map offers: listing the categories of a source document or
 * stream, importing all or chosen categories into the model document, and telling master data maps
 * apart. It also holds two settings the version copies from the importer config, the accepted
 * extensions and the encryption flag. runPostImportActions lets subclasses look each id from
 * getPostImportActionsIds up in the version's model action registry and run the actions in order
 * after an import.
 */
package com.calbetra.imports;

import com.calbetra.action.ActionRegistry;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.protection.PasswordException;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.event.ChangeEvent;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.importers.jaxb.ImportableExtensionNode;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.action.IModelAction;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;


/**
 * Base of every import map named in importers.xml. The version loads the rules file of an importer
 * as an ImportMap, copies the importer settings onto it (importable file extensions, encryption)
 * and builds its dependencies as an {@link ExpressionImportMap} or a {@link ModelImportMap}.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlSeeAlso({ com.calbetra.imports.xpath.jaxb.ImportMap.class })
public abstract class ImportMap implements IInitializable, AdapterBase
{
    // Set from the importer config through the setter and kept non-null, so callers can iterate
    // without checks.
    private List<ImportableExtensionNode> m_importableExtensionNodes = new ArrayList<ImportableExtensionNode>();
    // False until the setter copies the importer's flag.
    private boolean m_importFileEncrypted;

    /**
     * @return the categories the user may choose from before importing the given document
     */
    public abstract List<Category> getCategories(org.w3c.dom.Document doc, ModelConfiguration modelConfig, Document model)
        throws ImportException, ConstraintsException;

    /**
     * @return the categories the user may choose from before importing the given (possibly
     *         password protected) stream
     */
    public abstract List<Category> getCategories(InputStream is, char[] passwd, ModelConfiguration modelConfig, Document model)
        throws ImportException, PasswordException;

    /**
     * Imports all categories of the document into the model document.
     */
    public abstract List<ImportResult> importData(org.w3c.dom.Document document, ModelConfiguration modelConfig, Document model)
        throws ImportException, ConstraintsException;

    /**
     * Imports the requested categories (all of them when null) of the document into the model
     * document.
     * 
     * @return one result per value written
     */
    public abstract List<ImportResult> importData(org.w3c.dom.Document document, ModelConfiguration modelConfig, Document model,
            Set<String> requestedCategoryIds) throws ImportException, ConstraintsException;

    /**
     * @return true if the map imports master data rather than the data of one declaration
     */
    public abstract boolean isMasterDataImporter();

    /**
     * @return the ids of the model actions to run after an import, in order
     */
    protected abstract Collection<String> getPostImportActionsIds();

    /**
     * Runs the post import actions, found in the model action registry of the version, in the
     * global context. An action that is missing or fails is logged and the next one runs.
     */
    protected void runPostImportActions(ModelConfiguration modelConfig, Document model, ChangeEvent changes, Locale locale)
    {
        // The subclass decides which actions run; the iteration order of this collection is the
        // execution order.
        Collection<String> actionIds = getPostImportActionsIds();
        // Null and empty both mean nothing to run, so the registry is never consulted.
        if (actionIds == null || actionIds.isEmpty())
        {
            return;
        }
        // Fetched once for all actions.
        ActionRegistry<IModelAction> registry = modelConfig.getVersionDescriptor().getModelActionRegistry();
        for (String actionId : actionIds)
        {
            // With no registry every id is treated as missing and logged.
            IModelAction action = registry != null ? registry.getAction(actionId) : null;
            if (action == null)
            {
                getLogger().error("post import action '{}' of {} is not a model action of the version", actionId, this);
                // A missing action does not stop the others; e.g. ids a, b, c with b unknown run a
                // and then c.
                continue;
            }
            try
            {
                // Every action runs in the global context and receives the same model document and
                // ChangeEvent that were passed in.
                action.execute(modelConfig, model, MapContext.GLOBAL, changes, locale);
            }
            catch (Exception ex)
            {
                // Any Exception, checked or unchecked, is logged with its stack trace and the loop
                // moves on; an Error is not caught.
                getLogger().error("post import action '{}' failed", actionId, ex);
            }
        }
    }

    /**
     * @return the file extensions this importer accepts; never null
     */
    public List<ImportableExtensionNode> getImportableExtensionNodes()
    {
        // The live list, not a copy.
        return m_importableExtensionNodes;
    }

    public void setImportableExtensionNodes(List<ImportableExtensionNode> importableExtensionNodes)
    {
        // A null argument becomes a new empty list, keeping the never-null promise of the getter.
        m_importableExtensionNodes = importableExtensionNodes != null
            ? importableExtensionNodes
            : new ArrayList<ImportableExtensionNode>();
    }

    /**
     * @return true if the files this importer reads are encrypted
     */
    public boolean isImportFileEncrypted()
    {
        return m_importFileEncrypted;
    }

    public void setImportFileEncrypted(boolean importFileEncrypted)
    {
        m_importFileEncrypted = importFileEncrypted;
    }
}
