/*
 * Root of a JAXB-bound XML import map: it holds namespace declarations, default adapters,
 * post-import action ids and the tree of import nodes, and drives their setup and run. initialize
 * must run first, because it builds the default-adapter index read by getDefaultAdapter and the
 * category list returned by getCategories. buildDependencies then loads the class mappings and
 * hands one shared XPath, plus this map, to every node. importData finally runs the nodes from the
 * document element, followed by recalculation and post-import actions. Configuration mistakes
 * found during setup are logged rather than thrown.
 */
package com.calbetra.imports.xpath.jaxb;

import com.calbetra.event.ChangeEvent;
import com.calbetra.core.BuildContext;
import com.calbetra.core.protection.PasswordException;
import com.calbetra.data.Document;
import com.calbetra.data.MapContext;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.imports.Category;
import com.calbetra.imports.CategoryInfo;
import com.calbetra.imports.ExpressionImportMap;
import com.calbetra.imports.ImportResult;
import com.calbetra.imports.NamespaceContext;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.imports.xpath.ImportNode;
import com.calbetra.importsexports.XmlNamespace;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xmlImport")
@SuppressWarnings("serial")
public class ImportMap extends ExpressionImportMap
{
    /**
     * Flags read from attributes of the root element; an absent attribute keeps the default given
     * here.
     */
    @XmlAttribute(name = "lenient", required = false)
    private boolean m_lenient = false;
    @XmlAttribute(name = "defaultRevertEmptyImports", required = false)
    private boolean m_defaultRevertEmptyImports = true;
    @XmlAttribute(name = "isMasterData", required = false)
    private boolean m_isMasterData = false;

    /**
     * Prefix and URI pairs, registered on the shared XPath and also used as the set of URIs a
     * source document may declare.
     */
    @XmlElements({
        @XmlElement(name = "xmlns", type = XmlNamespace.class)
    })
    private List<XmlNamespace> m_namespaces;
    @XmlAttribute(name = "checkNamespaces", required = false)
    private boolean m_checkNamespaces = true;
    @XmlAttribute(name = "recalculateValueBase", required = false)
    private boolean m_recalculateValueBase = true;

    @XmlElements({
        @XmlElement(name = "defaultAdapter", type = DefaultAdapterNode.class)
    })
    private List<DefaultAdapterNode> m_defaultAdapters = new ArrayList<DefaultAdapterNode>();
    /**
     * Built in initialize from m_defaultAdapters and null until then.
     */
    @XmlTransient
    private Map<Document.ValueType, String> m_defaultAdaptersIndex; // adapter key per value type

    /**
     * Each postImportAction element contributes its text as an action id, returned by
     * getPostImportActionsIds.
     */
    @XmlElements({
        @XmlElement(name = "postImportAction", type = String.class)
    })
    private List<String> m_postImportActionsIds = new ArrayList<String>();
    
    /**
     * The top-level import nodes, which importData runs in this order; the element names are the
     * same as those allowed inside a category.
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
    private List<ImportNode> m_importNodes = new ArrayList<ImportNode>();
    
    /**
     * All declared categories, indexed by id.
     */
    @XmlTransient
    private Map<String, CategoryNode> m_categoriesIndex; 
    
    /**
     * All categories, in declaration order.
     */
    @XmlTransient
    private List<Category> m_categoriesSequence; 
    
    @Override
    public void initialize()
    {
        // build the adapters index
        m_defaultAdaptersIndex = new HashMap<Document.ValueType, String>();
        for(DefaultAdapterNode defaultAdapter : m_defaultAdapters)
        {
            // With two entries for the same value type, the later key replaces the earlier one and
            // the clash is logged, e.g. DATE with key "a" and then with key "b" leaves "b".
            String previous = m_defaultAdaptersIndex.put(defaultAdapter.getValueType(), defaultAdapter.getKey());
            if(previous != null)
            {
                getLogger().error("multiple adapters ('{}' and '{}') found for the value type {}. " +
                        "This is not allowed. Please specify a single adapter",
                        previous, defaultAdapter.getKey(), defaultAdapter.getValueType());
            }
        }
        
        // collect referenced categories
        Set<String> declaredIds = new HashSet<String>();
        // A LinkedHashSet keeps ids in the order they were first collected and drops repeats, so
        // each id occurs once in the sequence.
        LinkedHashSet<String> sequence = new LinkedHashSet<String>();
        m_categoriesIndex = new HashMap<String, CategoryNode>();
        for(ImportNode child : m_importNodes)
        {
            // Each top-level node adds its categories, and those nested below it, to the sequence
            // and the index.
            child.collectCategories(declaredIds, sequence, m_categoriesIndex);
        }
        
        // build the categories list in declaration sequence, check unknown categories
        m_categoriesSequence = new ArrayList<Category>(m_categoriesIndex.size());
        // The list follows the sequence order; an id with no CategoryNode in the index is logged
        // and left out, so the list can be shorter than the sequence.
        for(String id : sequence)
        {
            CategoryNode categoryImpl = m_categoriesIndex.get(id);
            if(categoryImpl != null)
            {
                // initialize fills in the default text key, so it has to run before getTextKey is
                // read just below.
                categoryImpl.initialize();
                m_categoriesSequence.add(new CategoryInfo(
                    categoryImpl.getId(), categoryImpl.getTextKey(), categoryImpl.getInfoDialogId(),
                    categoryImpl.isEnabled(), categoryImpl.isSelectedByDefault()));
            }
            else
            {
                getLogger().error("category '{}' is referenced but not declared. " +
                            "Please create a <category> element for this category", id);
            }
        }
        
        // The check of declaredIds runs only when the VALIDATE_CONFIGS option is enabled;
        // otherwise the ids in that set go unchecked.
        if(ToStringFormatter.isEnabled(ToStringFormatter.Option.VALIDATE_CONFIGS))
        {
            // check unknown categories
            for(String id : declaredIds)
            {
                if(!m_categoriesIndex.containsKey(id))
                {
                    getLogger().error("category '{}' is referenced but not declared. " +
                    "Please create a <category> element for this category", id);
                }
            }
        }
        

    }

    @Override
    public void buildDependencies(ModelConfiguration modelConfig, ParserProvider provider)
    {
        // collect class mappings
        setAdapterClassMappings(modelConfig.getVersionDescriptor().getProperties(BuildContext.MessageKey.IMPORTEXPORT_ADAPTER_MAPPINGS));
        // Both class mappings have to be set before the node loop below, because nodes resolve
        // their adapter and importer keys through getAdapterClass and getImporterClass while
        // building.
        setImporterClassMappings(modelConfig.getVersionDescriptor().getProperties(BuildContext.MessageKey.IMPORTEXPORT_XPATH_IMPORTER_MAPPINGS));

        // create the xpath once, it is re-used for all nodes
        XPath xPath = XPathFactory.newInstance().newXPath();
        // A namespace context is attached only when namespaces are declared, so prefixed xpaths in
        // the map need matching xmlns entries.
        if(m_namespaces != null && !m_namespaces.isEmpty())
        {
            NamespaceContext nsCtx = new NamespaceContext();

            for(XmlNamespace ns : m_namespaces)
            {
                nsCtx.register(ns.getName(), ns.getUri());
            }
            xPath.setNamespaceContext(nsCtx);
        }
        
        // The root passes an empty key set, and categories add their ids as the tree is descended.
        Set<String> keys = new HashSet<String>(0);
        for(ImportNode child : m_importNodes)
        {
            child.buildDependencies(xPath, modelConfig, provider, this, keys);
        }
    }
    
    @Override
    public List<Category> getCategories(org.w3c.dom.Document doc, ModelConfiguration modelConfig, Document model ) throws ImportException, ConstraintsException
    {
        // Both overloads ignore their arguments and return a read-only view of the list built in
        // initialize, so the categories offered never depend on the document.
        return Collections.unmodifiableList(m_categoriesSequence);
    }

    @Override
    public List<Category> getCategories(InputStream is, char[] passwd, ModelConfiguration modelConfig, Document model) throws ImportException, PasswordException
    {
        return Collections.unmodifiableList(m_categoriesSequence);
    }

    @Override
    public List<ImportResult> importData(org.w3c.dom.Document document, ModelConfiguration modelConfig, Document model) throws ImportException, ConstraintsException
    {
        // Delegates with a null category set; what null means is left to each node's own category
        // check.
        return importData(document, modelConfig, model, null);
    }

    @Override
    public List<ImportResult> importData(org.w3c.dom.Document document, ModelConfiguration modelConfig, Document model, Set<String> requestedCategoryIds) throws ImportException, ConstraintsException
    {
        ArrayList<ImportResult> changes = new ArrayList<ImportResult>();

        // A null document is logged and yields an empty result list.
        if (document != null)
        {
            if(checkNamespaces())
            {
                // The namespace check runs before any node, so an unknown namespace aborts the
                // import before the model is touched.
                checkForUndeclaredNamespaces(document);
            }

            Element docElem = document.getDocumentElement();
            for (ImportNode node: m_importNodes)
            {
                // Each node gets the document element as its source and the global context;
                // results gather in the shared list, and the nodes' changed flags are not used
                // here.
                node.importData(docElem, modelConfig, model, MapContext.GLOBAL, requestedCategoryIds, changes);
            }
            
            // Value base recalculation and post-import actions run once after all nodes, whether
            // or not anything changed.
            if(shouldRecalculateValueBase())
            {
                modelConfig.recalculateValueBase(model);
            }
            
            runPostImportActions(modelConfig, model, new ChangeEvent(), Locale.getDefault());
        }
        else 
        {
            getLogger().error("cannot import data from a null document");
        }
        
        return changes;
    }

    /**
     * Look for undeclared namespaces and throw an exception if they are encountered.
     * 
     * @param document The document to check
     * 
     * @throws ImportException if an undeclared namespace is encountered.
     */
    @SuppressWarnings("boxing")
    private void checkForUndeclaredNamespaces(org.w3c.dom.Document document) throws ImportException
    {
        try
        {
            // build a uri index
            Set<String> uris = new HashSet<String>();
            // every element carries the implicit xml namespace, which needs no declaration
            uris.add(XMLConstants.XML_NS_URI);
            if(m_namespaces != null)
            {
                for(XmlNamespace ns : m_namespaces)
                {
                    uris.add(ns.getUri());
                }
            }

            // now check all namespaces that appear in this document and flag if undeclared
            XPathFactory xPathFactory = XPathFactory.newInstance();
            javax.xml.xpath.XPath xPath = xPathFactory.newXPath();
            // //namespace::* returns the namespace nodes in scope on every element, including a
            // default xmlns declaration, so every URI used anywhere is checked; e.g. a document
            // declaring xmlns:p="urn:p" fails unless one of the map's namespaces has URI urn:p.
            XPathExpression nsExpr = xPath.compile("//namespace::*");
            NodeList nodes = (NodeList) nsExpr.evaluate(document, XPathConstants.NODESET);
            for(int idx = 0; idx < nodes.getLength(); idx ++)
            {
                String ns = nodes.item(idx).getNodeValue();
                if(!uris.contains(ns))
                {
                    // The first unknown URI stops the scan with an ImportException that names it.
                    throw new ImportException(String.format("Source document declares a namespace not known to import: %s", ns));
                }
            }
        }
        catch(XPathExpressionException ex)
        {
            // An XPath failure here is also turned into an ImportException, so the caller sees one
            // exception type.
            throw new ImportException("Import failed: " + ex.toString(), ex);
        }
    }

    @Override
    public String toString()
    {
        return ToStringFormatter.format(this);
    }

    public boolean isLenient()
    {
        return m_lenient;
    }
    
    @Override
    public boolean isMasterDataImporter()
    {
        return m_isMasterData;
    }
    
    public String getDefaultAdapter(Document.ValueType valueType)
    {
        // Returns null for a value type without a default adapter; the index must already have
        // been built by initialize.
        return m_defaultAdaptersIndex.get(valueType);
    }
    
    @Override
    protected Collection<String> getPostImportActionsIds()
    {
        return m_postImportActionsIds;
    }
    
    protected boolean mustRevertEmptyImportsByDefault()
    {
        return m_defaultRevertEmptyImports;
    }

    private boolean checkNamespaces()
    {
        return m_checkNamespaces;
    }

    private boolean shouldRecalculateValueBase()
    {
        return m_recalculateValueBase;
    }
}
