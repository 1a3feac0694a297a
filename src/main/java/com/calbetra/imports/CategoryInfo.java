/*
 * Holds the five properties of a Category in final fields set by the constructor and returns them
 * unchanged from the getters.
 */
package com.calbetra.imports;

import com.calbetra.format.ToStringFormatter;

/**
 * Immutable copy of a declared category, handed out by the import maps.
 */
public class CategoryInfo implements Category
{
    /**
     * All fields are set once in the constructor and no setter exists, so an instance never
     * changes after construction.
     */
    private final String m_id;
    private final String m_textKey;
    /**
     * May be null for a category without an info dialog, as the Category contract allows.
     */
    private final String m_infoDialogId;
    private final boolean m_enabled;
    private final boolean m_selectedByDefault;

    public CategoryInfo(String id, String textKey, String infoDialogId, boolean enabled, boolean selectedByDefault)
    {
        m_id = id;
        m_textKey = textKey;
        m_infoDialogId = infoDialogId;
        m_enabled = enabled;
        m_selectedByDefault = selectedByDefault;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public String getTextKey()
    {
        return m_textKey;
    }

    @Override
    public String getInfoDialogId()
    {
        return m_infoDialogId;
    }

    @Override
    public boolean isEnabled()
    {
        return m_enabled;
    }

    @Override
    public boolean isSelectedByDefault()
    {
        return m_selectedByDefault;
    }

    @Override
    public String toString()
    {
        // infoDialogId is left out of the string form.
        return ToStringFormatter.format(this,
                "id", m_id,
                "textKey", m_textKey,
                "enabled", m_enabled,
                "selectedByDefault", m_selectedByDefault);
    }
}
