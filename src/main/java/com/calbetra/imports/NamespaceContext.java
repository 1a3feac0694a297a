/*
 * A javax.xml.namespace.NamespaceContext backed by one HashMap, so that an XPath built for the map
 * can resolve the prefixes in its expressions. The constructor pre-binds the xml and xmlns
 * prefixes, register adds or overrides bindings, and all three lookups read the same map.
 */
package com.calbetra.imports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

/**
 * Prefix to namespace URI table for the xpaths of an import map, filled from its xmlns entries.
 */
public class NamespaceContext implements javax.xml.namespace.NamespaceContext
{
    /**
     * Maps prefix to URI. Several prefixes may share one URI, so the reverse lookups scan every
     * entry.
     */
    private final Map<String, String> m_uris = new HashMap<String, String>();

    public NamespaceContext()
    {
        m_uris.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
        m_uris.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
    }

    /**
     * Binds a prefix to a namespace URI; a later binding of the same prefix replaces the earlier.
     */
    public void register(String prefix, String uri)
    {
        m_uris.put(prefix, uri);
    }

    @Override
    public String getNamespaceURI(String prefix)
    {
        if (prefix == null)
        {
            throw new IllegalArgumentException("prefix must not be null");
        }
        String uri = m_uris.get(prefix);
        // An unbound prefix yields XMLConstants.NULL_NS_URI rather than null, as the
        // NamespaceContext contract requires.
        return uri != null ? uri : XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI)
    {
        Iterator<String> prefixes = getPrefixes(namespaceURI);
        // When several prefixes are bound to the URI, the one returned depends on HashMap
        // iteration order.
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI)
    {
        if (namespaceURI == null)
        {
            throw new IllegalArgumentException("namespace URI must not be null");
        }
        List<String> prefixes = new ArrayList<String>();
        for (Map.Entry<String, String> entry : m_uris.entrySet())
        {
            if (namespaceURI.equals(entry.getValue()))
            {
                prefixes.add(entry.getKey());
            }
        }
        // The iterator runs over a list built for this call, so later register calls never change
        // it.
        return prefixes.iterator();
    }
}
