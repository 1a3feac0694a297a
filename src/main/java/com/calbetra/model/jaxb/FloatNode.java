/*
 * Declares the double-valued number node and the display settings exposed through
 * FloatConstraints: grouping, and the least and greatest number of fraction digits, each optional
 * in the XML.
 */
package com.calbetra.model.jaxb;

import com.calbetra.data.Document;
import com.calbetra.model.constraints.FloatConstraints;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Float node: decimal numbers, stored as doubles.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "floatType", propOrder = { "m_groupingUsed", "m_minFractions", "m_maxFractions" })
public class FloatNode extends AbstractNumberNode<Double> implements FloatConstraints {

    // Used when the groupingUsed element is missing.
    public static final boolean DEFAULT_GROUPING_USED = true;

    /**
     * Whether the value is shown with grouping separators (1'000.50); true when absent.
     */
    @XmlElement(name = "groupingUsed", required = false)
    private Boolean m_groupingUsed;

    /**
     * The number of fraction digits always shown, or null.
     */
    @XmlElement(name = "minFractions", required = false)
    private Integer m_minFractions;

    /**
     * The number of fraction digits shown at most, or null.
     */
    @XmlElement(name = "maxFractions", required = false)
    private Integer m_maxFractions;

    @Override
    public Document.ValueType getValueType() {
        return Document.ValueType.FLOAT;
    }

    @Override
    public boolean isGroupingUsed() {
        // The Boolean field tells an absent element (null) apart from an explicit false; only null
        // falls back to the default.
        return m_groupingUsed != null ? m_groupingUsed : DEFAULT_GROUPING_USED;
    }

    @Override
    public Integer getMinFractions() {
        // Returned as configured, null when the element is absent.
        return m_minFractions;
    }

    @Override
    public Integer getMaxFractions() {
        return m_maxFractions;
    }

    @Override
    protected Double doParse(Object value) throws Exception {
        // Trimmed before Double.valueOf, so " 1.5 " gives 1.5 and "1e3" gives 1000.0, while text
        // with grouping separators throws NumberFormatException.
        return Double.valueOf(value.toString().trim());
    }
}
