/*
 * Declares the long-valued number node with an optional grouping flag; default values are parsed
 * with Long.valueOf.
 */
package com.calbetra.model.jaxb;

import com.calbetra.data.Document;
import com.calbetra.model.constraints.IntegerConstraints;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Integer node: whole numbers, stored as longs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "integerType", propOrder = { "m_groupingUsed" })
public class IntegerNode extends AbstractNumberNode<Long> implements IntegerConstraints {

    public static final boolean DEFAULT_GROUPING_USED = true;

    /**
     * Whether the value is shown with grouping separators (1'000); true when absent.
     */
    @XmlElement(name = "groupingUsed", required = false)
    private Boolean m_groupingUsed;

    @Override
    public Document.ValueType getValueType() {
        return Document.ValueType.INTEGER;
    }

    @Override
    public boolean isGroupingUsed() {
        // Only an absent element falls back to DEFAULT_GROUPING_USED; an explicit false is kept.
        return m_groupingUsed != null ? m_groupingUsed : DEFAULT_GROUPING_USED;
    }

    @Override
    protected Long doParse(Object value) throws Exception {
        // Only plain whole numbers parse: " 42 " gives 42, while "4.2", text with grouping
        // separators or a number beyond the long range throws NumberFormatException.
        return Long.valueOf(value.toString().trim());
    }
}
