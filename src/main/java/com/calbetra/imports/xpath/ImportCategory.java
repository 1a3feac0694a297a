package com.calbetra.imports.xpath;

import java.util.List;

/**
 * An import node that groups other import nodes under a category the user can select.
 */
public interface ImportCategory extends ImportNode
{
    /**
     * @return the nodes of the category, in declaration order
     */
    List<ImportNode> getChildren();
}
