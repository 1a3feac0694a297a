/*
 * Describes a choice the user makes before an import: an id returned to the import map when
 * selected, a text key, an optional info dialog, and whether it is enabled and preselected.
 */
package com.calbetra.imports;

/**
 * One selectable part of an import, as offered to the user before the import runs. The ids of the
 * selected categories are handed back to the import map as the requested category ids.
 */
public interface Category
{
    String getId();

    /**
     * @return the message key of the category title
     */
    String getTextKey();

    /**
     * @return the id of the dialog that describes the category, or null
     */
    String getInfoDialogId();

    /**
     * @return false if the category is shown but cannot be selected
     */
    boolean isEnabled();

    /**
     * Whether the category starts out selected when offered.
     */
    boolean isSelectedByDefault();
}
