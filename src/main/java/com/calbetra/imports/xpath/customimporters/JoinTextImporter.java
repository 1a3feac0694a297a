/*
 * Custom importer driven by its params map. validate accepts it only with a non-blank xpath, init
 * compiles that xpath once with the map's namespaces and picks the separator, and importValue
 * evaluates the compiled expression against each source node and joins the trimmed texts. The
 * instance holds the compiled state, so init must run before importValue.
 */
package com.calbetra.imports.xpath.customimporters;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ParserProvider;
import com.calbetra.imports.exception.ImportException;
import com.calbetra.model.ModelConfiguration;

import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Joins the texts of the source nodes one xpath selects into one value, e.g. a first and a last
 * name into a name. Params: xpath (required; evaluated against the context node of the importer
 * node, e.g. "firstName | lastName", whose nodes are taken in document order) and separator
 * (put between the texts; a single blank when absent). Blank texts are left out; without any text
 * the importer gives null.
 */
public class JoinTextImporter implements ICustomImporter
{
    public static final String XPATH_PARAM = "xpath";
    public static final String SEPARATOR_PARAM = "separator";

    private XPathExpression m_xPath;
    /**
     * A separator param that is present replaces this default as given, without trimming.
     */
    private String m_separator = " ";

    @Override
    public boolean validate(Map<String, String> params)
    {
        // Whitespace-only xpaths are rejected here, so init never tries to compile them.
        return params != null && params.get(XPATH_PARAM) != null && params.get(XPATH_PARAM).trim().length() > 0;
    }

    @Override
    public void init(XPath xpath, ModelConfiguration modelConfig, ParserProvider provider, Map<String, String> params)
    {
        try
        {
            // Relies on validate having passed, so params and its xpath entry are non-null.
            m_xPath = xpath.compile(params.get(XPATH_PARAM));
        }
        catch (XPathExpressionException ex)
        {
            // A bad xpath becomes an unchecked exception because init declares no checked
            // exceptions.
            throw new IllegalArgumentException("xpath '" + params.get(XPATH_PARAM) + "' does not compile", ex);
        }
        if (params.get(SEPARATOR_PARAM) != null)
        {
            m_separator = params.get(SEPARATOR_PARAM);
        }
    }

    @Override
    public Object importValue(Node source, ModelConfiguration modelConfig, Document model, Context activeContext,
            String target, Map<String, String> params) throws ImportException
    {
        NodeList nodes;
        try
        {
            // Uses the expression compiled in init. Evaluation also fails when the result cannot
            // be returned as a node set, and that surfaces as the ImportException below.
            nodes = (NodeList) m_xPath.evaluate(source, XPathConstants.NODESET);
        }
        catch (XPathExpressionException ex)
        {
            throw new ImportException("Import failed: xpath '" + params.get(XPATH_PARAM) + "' of " + target + " cannot be evaluated", ex);
        }
        StringBuilder text = new StringBuilder();
        for (int idx = 0; idx < nodes.getLength(); idx++)
        {
            // Example with separator ", ": the texts " Ann ", "  " and "Lee" give "Ann, Lee". The
            // blank middle text is dropped and adds no separator.
            String part = nodes.item(idx).getTextContent().trim();
            if (part.length() > 0)
            {
                // The separator goes only between kept parts, never before the first one.
                if (text.length() > 0)
                {
                    text.append(m_separator);
                }
                text.append(part);
            }
        }
        // Returning null instead of an empty builder result lets AbstractSimpleNode treat the
        // source as empty and apply its revert rule.
        return text.length() > 0 ? text.toString() : null;
    }
}
