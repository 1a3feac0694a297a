package com.calbetra.imports.xpath;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ParserProvider;
import com.calbetra.imports.ImportResult;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.imports.xpath.jaxb.CategoryNode;
import com.calbetra.imports.xpath.jaxb.ImportMap;
import com.calbetra.model.ModelConfiguration;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * A node of an xpath import map: it takes values from a node of the source document into the
 * model document.
 */
public interface ImportNode
{
    /**
     * Compiles the node's xpaths and binds it to the model.
     * 
     * @param xpath the xpath compiler of the map, with the map's namespaces
     * @param importMap the map the node belongs to, for adapter and importer lookups
     * @param parentKeys the ids of the categories the node is nested in
     */
    void buildDependencies(XPath xpath, ModelConfiguration modelConfig, ParserProvider provider,
            ImportMap importMap, Set<String> parentKeys);

    /**
     * Collects the categories declared in and referenced from this node and its descendants.
     * 
     * @param declaredIds receives the ids of referenced categories
     * @param sequence receives the ids of declared categories in declaration order
     * @param index receives the declared categories by id
     */
    void collectCategories(Set<String> declaredIds, Collection<String> sequence, Map<String, CategoryNode> index);

    /**
     * Imports from the source node into the model document.
     * 
     * @param source the context node of the node's xpaths
     * @param activeContext the model context the values are written in
     * @param requestedCategoryIds the categories to import; null imports all
     * @param results receives one result per value written
     * @return true if the model document was changed
     */
    boolean importData(Node source, ModelConfiguration modelConfig, Document model, Context activeContext,
            Set<String> requestedCategoryIds, List<ImportResult> results) throws ImportException;
}
