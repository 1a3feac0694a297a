/*
 * Immutable record of one value an import wrote. AbstractSimpleNode.importData builds one only
 * after the target was updated, and appends it to the caller's results list, so that list becomes
 * the change log of the import. Every field is set once in the constructor. The context has no
 * getter and appears only in toString.
 */
package com.calbetra.imports;

import com.calbetra.data.Context;
import com.calbetra.format.ToStringFormatter;

/**
 * One value written into the document by an import: the target node, the context it was written
 * in, the value before and after, and where in the source it came from.
 */
public class ImportResult
{
    private final String m_targetId;
    private final Context m_context;
    private final Object m_oldValue;
    private final Object m_newValue;
    private final String m_source;

    public ImportResult(String targetId, Context context, Object oldValue, Object newValue, String source)
    {
        m_targetId = targetId;
        m_context = context;
        m_oldValue = oldValue;
        m_newValue = newValue;
        m_source = source;
    }

    public String getTargetId()
    {
        return m_targetId;
    }

    public Object getOldValue()
    {
        return m_oldValue;
    }

    /**
     * @return the imported value; null when an empty source reverted the target
     */
    public Object getNewValue()
    {
        return m_newValue;
    }

    /**
     * @return the source description of the import node, e.g. its xpath
     */
    public String getSource()
    {
        return m_source;
    }

    @Override
    public String toString()
    {
        // The arguments after this come in label and value pairs, in the order of the constructor
        // parameters.
        return ToStringFormatter.format(this,
                "target", m_targetId,
                "context", m_context,
                "old", m_oldValue,
                "new", m_newValue,
                "source", m_source);
    }
}
