/*
 * A Boolean-valued node. It adds no constraints of its own and defaults to restoring the previous
 * value when a constraint is violated. It has two conversion paths with different strictness.
 * convertValue() handles presentation input leniently, and doParse() accepts only exact Boolean
 * values or the strings "true" and "false".
 */
package com.calbetra.model.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.type.IBooleanNode;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ConstraintsViolationBehavior;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Boolean node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "booleanType")
public class BooleanNode
        extends AbstractSimpleValueNode<Boolean>
        implements IBooleanNode {

    /**
     * Returned by getDefaultBehaviorOnConstraintsViolation() for this node type.
     */
    protected static final ConstraintsViolationBehavior DEFAULT_BEHAVIOR_ON_VIOLATION = ConstraintsViolationBehavior.RESTORE_PREVIOUS;

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object checkValueConstraints(Document document,
                                           Context context,
                                           Object newValue)
            throws ConstraintsException {

        // Delegates to the superclass, so no checks are added here.
        return super.checkValueConstraints(document, context, newValue);
    }

    @Override
    protected Object convertValue(Document document, Context context, Object value) {

        if (value == null) {
            return null;
        }

        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof String) {
            // Boolean.valueOf is case-insensitive for "true", and any other string gives false.
            // For example, "TRUE" gives true and "yes" gives false.
            return Boolean.valueOf((String) value);
        }

        // Any type other than Boolean or String is logged and treated as null.
        getLogger().warn("Unexpected value from presentation for node {}: {} is not a boolean.", this, value);
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Document.ValueType getValueType() {
        return Document.ValueType.BOOLEAN;
    }

    @Override
    protected Boolean doParse(Object value)
            throws Exception {

        // Stricter than convertValue(): only the exact lowercase strings match, so "TRUE" or "yes"
        // throws.
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if ("true".equals(value)) {
            return Boolean.TRUE;
        } else if ("false".equals(value)) {
            return Boolean.FALSE;
        }

        throw new Exception("Cannot parse " + value + " as boolean");
    }

    @Override
    protected ConstraintsViolationBehavior getDefaultBehaviorOnConstraintsViolation() {
        return DEFAULT_BEHAVIOR_ON_VIOLATION;
    }
}
