/*
 * Binds a category element of an import map: a named set of import nodes, optionally disabled or
 * not preselected, which may contain further categories. ImportMap.initialize walks the tree
 * through collectCategories to index each category by id and record declaration order, then calls
 * initialize here to fill in the text key. buildDependencies and importData pass their work on to
 * every child, with buildDependencies adding this category's id to the keys the children receive.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.imports.ImportResult;
import com.calbetra.imports.xpath.ImportCategory;
import com.calbetra.imports.xpath.ImportNode;
import com.calbetra.expression.ParserProvider;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "categoryType")
@SuppressWarnings("serial")
public class CategoryNode implements ImportCategory, AdapterBase
{
    @XmlAttribute(name = "id", required = true)
    private String m_id;
    @XmlAttribute(name = "textKey", required = false)
    private String m_textKey;
    @XmlAttribute(name = "infoDialogId", required = false)
    private String m_infoDialogId;
    /**
     * Enabled and preselected both default to true when the attribute is absent.
     */
    @XmlAttribute(name = "enabled", required = false)
    private boolean m_enabled = true;
    @XmlAttribute(name = "defaultSelected", required = false)
    private boolean m_defaultSelected = true;


    /**
     * Each XML element name selects the node class JAXB creates, and a child list can mix all of
     * these in document order.
     */
    @XmlElements({
        @XmlElement(name = "group", type = GroupNode.class),
        @XmlElement(name = "table", type = TableNode.class),
        @XmlElement(name = "boolean", type = SimpleBooleanNode.class),
        @XmlElement(name = "date", type = SimpleDateNode.class),
        @XmlElement(name = "float", type = SimpleFloatNode.class),
        @XmlElement(name = "integer", type = SimpleIntegerNode.class),
        @XmlElement(name = "string", type = SimpleStringNode.class),
        @XmlElement(name = "text", type = SimpleTextNode.class),
        @XmlElement(name = "importer", type = CustomImporterNode.class),
        @XmlElement(name = "category", type = CategoryNode.class) // allows nested categories
    })
    private List<ImportNode> m_children = new ArrayList<ImportNode>();
    
    /**
     * Fills a missing text key from the id, e.g. id "vehicles" gives "import.category.vehicles";
     * an explicit textKey attribute is kept. ImportMap calls this before it reads getTextKey.
     */
    protected void initialize()
    {
        if(m_textKey == null)
        {
            m_textKey = String.format("import.category.%s", m_id);
        }
    }

    @Override
    public void buildDependencies(XPath xpathFactory, ModelConfiguration modelConfig, ParserProvider provider,
            ImportMap importMap, Set<String> parentKeys)
    {
        // pass down only a duplicate of the parent keys
        Set<String> keys = new HashSet<String>(parentKeys);
        // Adding the id to the copy means each child sees the ids of all enclosing categories,
        // while the caller's set and sibling nodes are unaffected.
        keys.add(getId());
        
        for(ImportNode child : m_children)
        {
            child.buildDependencies(xpathFactory, modelConfig, provider, importMap, keys);
        }
    }

    @Override
    @SuppressWarnings("boxing")
    public void collectCategories(Set<String> declaredIds, Collection<String> sequence, Map<String, CategoryNode> index)
    {
        // The id goes into the sequence before any child is visited, so a category always comes
        // before the categories nested in it.
        sequence.add(m_id);
        // Map.put replaces an earlier entry, so with a duplicate id the later declaration is the
        // one kept in the index; the clash is only logged.
        CategoryNode previous = index.put(m_id, this);
        if(previous != null)
        {
            getLogger().error("multiple declarations of category '{}':\n\t{}\n\t{}\nThis is not allowed. "
                    + "Please replace one of them with:\n\t<group>\n\t\t<categoryRef id=\"{}\"/>\n\t\t...\n\t</group>",
                    m_id, CategoryNode.this, previous, m_id);
        }

        // declaredIds is not filled here, only passed on to the children.
        for(ImportNode child : m_children)
        {
            child.collectCategories(declaredIds, sequence, index);
        }
    }

    public String getId()
    {
        return m_id;
    }

    public String getTextKey()
    {
        return m_textKey;
    }

    public String getInfoDialogId()
    {
        return m_infoDialogId;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public boolean isSelectedByDefault()
    {
        return m_defaultSelected;
    }

    @Override
    public List<ImportNode> getChildren()
    {
        return m_children;
    }

    @Override
    public boolean importData(
            Node source,
            ModelConfiguration modelConfig,
            Document model,
            Context activeContext,
            Set<String> requestedCategoryIds,
            List<ImportResult> results)
    throws ImportException
    {
        boolean changed = false;
        try
        {
            // Uses |= rather than ||, so every child is imported even after an earlier one reports
            // a change; the result is true if any child changed the model.
            for(ImportNode child : getChildren())
            {
                changed |= child.importData(source, modelConfig, model, activeContext, requestedCategoryIds, results);
            }
        }
        catch(ImportException ex)
        {
            // ImportException is passed on unchanged; only other exceptions are swallowed below.
            throw ex;
        }
        catch(Exception ex)
        {
            // Any other failure ends the loop, so the remaining children are skipped; the error is
            // logged and the changes made so far are still reported.
            getLogger().error("Import: error importing all or part of category", ex);
        }
        return changed;
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(
                this,
                "id", m_id,
                "textKey", m_textKey,
                "enabled", m_enabled,
                "defaultSelected", m_defaultSelected);
    }
}
