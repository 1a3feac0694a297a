/*
 * Narrows the import context: a group evaluates its xpath against the incoming source node and
 * runs all children against the node it finds, so the children's own xpaths resolve relative to
 * that node.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.imports.ImportResult;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.imports.xpath.ImportNode;
import com.calbetra.model.ModelConfiguration;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groupType")
@SuppressWarnings("serial")
public class GroupNode extends AbstractParentImportNode
{
    @Override
    protected String getSource()
    {
        // A group has no value source of its own, so it reports none.
        return null;
    }

    @Override
    public boolean importData(Node source, ModelConfiguration modelConfig, Document model, Context activeContext, Set<String> requestedCategoryIds, List<ImportResult> results) throws ImportException
    {
        boolean changed = false;

        // first check if must import at all
        if(!mustImport(source, model, activeContext, requestedCategoryIds))
        {
            // no
            return changed;
        }

        try
        {
            // find the source node for this group
            Node sourceNode = (Node) getXPath().evaluate(source, XPathConstants.NODE);

            // import from this node
            if(sourceNode != null)
            {
                for(ImportNode child : getChildren())
                {
                    // |= keeps importing every child after a change, and the group reports true if
                    // any child changed the model.
                    changed |= child.importData(sourceNode, modelConfig, model, activeContext, requestedCategoryIds, results);
                }
            }
        }
        catch(ImportException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            // Errors other than ImportException end the loop and are logged; the group still
            // returns the changes made before the failure.
            getLogger().error("Import: error importing all or part of group with xpath '{}'", getXPath(), ex);
        }

        return changed;
    }
}
