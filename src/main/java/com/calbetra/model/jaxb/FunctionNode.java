/*
 * Gives a node a computed value of a configurable type: getValueType reads the optional type
 * attribute, and both the expression result (convertValue) and the parsed default (doParse) go
 * through that type's converter. Unlike convertValue, doParse lets conversion failures propagate
 * to its caller.
 */
package com.calbetra.model.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.container.ContainerConstraintsException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Function node: a value that is always a function of other values, computed by its expression,
 * of the value type named by its type attribute (STRING when absent). It is derived data, so it is
 * not copied with the rows of a table.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "functionType")
public class FunctionNode extends AbstractSimpleValueNode<Object> {

    /**
     * Returned by getNodeTypeName for every function node, whatever its value type.
     */
    public static final String NODE_TYPE_NAME = "FUNCTION";

    public static final Document.ValueType DEFAULT_VALUE_TYPE = Document.ValueType.STRING;

    /**
     * Null when the attribute is absent; within this class it is read only through getValueType,
     * which applies the default.
     */
    @XmlAttribute(name = "type", required = false)
    private Document.ValueType m_valueType;

    @Override
    public Document.ValueType getValueType() {
        return m_valueType != null ? m_valueType : DEFAULT_VALUE_TYPE;
    }

    /**
     * Converts the result of the expression to the value type; a result that cannot be converted
     * is logged and gives null.
     */
    @Override
    protected Object convertValue(Document document, Context context, Object value) {
        try {
            return getValueType().convert(value);
        } catch (ContainerConstraintsException e) {
            // The failure is only logged at warn level, and the conversion result is null rather
            // than an error.
            getLogger().warn("value {} of function node {} cannot be converted to {}", value, getId(), getValueType());
            return null;
        }
    }

    /**
     * Function nodes have a type name of their own, so they do not take the prototype of their
     * value type.
     */
    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    @Override
    protected Object doParse(Object value) throws Exception {
        // Unlike the date and number nodes, the value is neither turned into text nor trimmed; it
        // reaches the converter as it is.
        return getValueType().convert(value);
    }
}
