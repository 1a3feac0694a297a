/*
 * Shared base of the xpath import nodes. JAXB fills the categoryRef list and the condition text,
 * buildDependencies turns them into the effective category key set and a compiled condition, and
 * mustImport tests both before a subclass writes anything. Parents pass their key set down, so a
 * node's keys are every category id above it plus its own references.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.imports.xpath.ImportNode;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

/**
 * Common part of the value and parent import nodes: the categories a node belongs to (the
 * enclosing category elements and its own categoryRef entries) and an optional condition on the
 * model document that must not be false for the node to import.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractImportNodeType")
public abstract class AbstractImportNode implements ImportNode, AdapterBase
{
    @XmlElement(name = "categoryRef", type = CategoryRef.class)
    private List<CategoryRef> m_categoryRefs = new ArrayList<CategoryRef>();

    @XmlElement(name = "condition", required = false)
    private String m_conditionAttr;

    /**
     * Ids of the enclosing categories and of the own category references, set in buildDependencies.
     */
    @XmlTransient
    private Set<String> m_categoryKeys = Collections.emptySet();
    /**
     * Compiled from m_conditionAttr in buildDependencies. mustImport treats a null condition as no
     * condition.
     */
    @XmlTransient
    private IExpression m_condition;

    @Override
    public void buildDependencies(XPath xpathFactory, ModelConfiguration modelConfig, ParserProvider provider,
            ImportMap importMap, Set<String> parentKeys)
    {
        // A copy, so adding the node's own references never alters the parent's set, which sibling
        // nodes also receive.
        Set<String> keys = new HashSet<String>(parentKeys);
        for (CategoryRef ref : m_categoryRefs)
        {
            keys.add(ref.getId());
        }
        m_categoryKeys = keys;
        // Compiled once against the model while the map is built, not on each import.
        m_condition = ExpressionCompiler.compileExpression(modelConfig, provider.getParser(), m_conditionAttr);
    }

    @Override
    public void collectCategories(Set<String> declaredIds, Collection<String> sequence, Map<String, CategoryNode> index)
    {
        // Only the ids of referenced categories are added here; sequence and index are left
        // untouched by this class.
        for (CategoryRef ref : m_categoryRefs)
        {
            declaredIds.add(ref.getId());
        }
    }

    /**
     * A node imports when it belongs to one of the requested categories (every node does when
     * none are requested, and so does a node outside all categories) and its condition, if any,
     * does not evaluate to false in the active context.
     */
    protected boolean mustImport(Node source, Document model, Context activeContext, Set<String> requestedCategoryIds)
    {
        // Example: keys {a, b} and requested {c} are disjoint, so the node is skipped, while
        // requested {b} lets it through. A node with no keys is never skipped by category.
        if (requestedCategoryIds != null && !m_categoryKeys.isEmpty()
            && Collections.disjoint(m_categoryKeys, requestedCategoryIds))
        {
            return false;
        }
        if (m_condition != null)
        {
            // Only a Boolean FALSE result skips the node; true, null or a non-Boolean result lets
            // it import.
            return !Boolean.FALSE.equals(m_condition.evaluate(model, activeContext));
        }
        return true;
    }

    /**
     * @return where the node takes its value from in the source, for results and logging
     */
    protected abstract String getSource();

    /**
     * @return the ids of the categories the node belongs to
     */
    protected Set<String> getCategoryKeys()
    {
        return m_categoryKeys;
    }

    protected String getStateStr()
    {
        return ToStringFormatter.format(this,
                "source", getSource(),
                "categories", m_categoryKeys);
    }
}
