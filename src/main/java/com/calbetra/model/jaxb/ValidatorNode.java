/*
 * Holds a value node's validator: the JAXB fields give the declared callFunction elements and the
 * violation behavior. buildDependencies must run first, so each function can find its
 * implementation in the validator mappings. validate then passes the value through the functions
 * in list order, and a ConstraintsException from one leaves the rest unrun. With no functions,
 * every value is accepted.
 */
package com.calbetra.model.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ConstraintsViolationBehavior;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The validator of a value node: validator functions run in order on every new value; the first
 * that rejects it ends the validation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validatorType")
public class ValidatorNode implements AdapterBase {

    /**
     * How the node reacts when a function rejects a value; null leaves it to the node's default.
     */
    @XmlAttribute(name = "behaviorOnConstraintViolation", required = false)
    private ConstraintsViolationBehavior m_behaviorOnConstraintsViolation;

    /**
     * In document order, which is the order validate runs them in; empty when no callFunction is
     * given.
     */
    @XmlElement(name = "callFunction", type = ValidatorCallFunctionNode.class, required = false)
    private List<ValidatorCallFunctionNode> m_functions = new ArrayList<ValidatorCallFunctionNode>();

    /**
     * Creates the declared functions from model-valuevalidator-mappings.properties.
     */
    public void buildDependencies(BuildContext context, ModelConfiguration model, ExpressionParser parser) {
        // Read from the build context under the validator mappings key; null when the build
        // context has none.
        Properties mappings = context.getProperties(BuildContext.MessageKey.MODEL_VALUE_VALIDATOR_MAPPINGS);
        // The error is logged only when there is something to resolve; a validator without
        // functions needs no mappings.
        if (mappings == null && !m_functions.isEmpty()) {
            getLogger().error("no {} found in version {} => validators cannot be resolved",
                    BuildContext.MessageKey.MODEL_VALUE_VALIDATOR_MAPPINGS.getKey(), context.getVersion());
        }
        for (ValidatorCallFunctionNode function : m_functions) {
            // Each function still gets the call when mappings is null, so every declared function
            // is built either way.
            function.buildDependencies(mappings, model, parser);
        }
    }

    public void addValidatorFunction(ValidatorCallFunctionNode function) {
        // Appended after the declared functions, so it runs after them; a function added after
        // buildDependencies is not built by that method.
        m_functions.add(function);
    }

    public ConstraintsViolationBehavior getBehaviorOnConstraintsViolation() {
        return m_behaviorOnConstraintsViolation;
    }

    /**
     * @throws ConstraintsException
     *             from the first function that rejects the value
     */
    public void validate(ModelInstance node, Document document, Context context, Object value)
            throws ConstraintsException {
        // The first exception leaves the loop at once.
        for (ValidatorCallFunctionNode function : m_functions) {
            function.validate(node, document, context, value);
        }
    }

    @Override
    public String toString() {
        return ToStringFormatter.format(this, "behaviorOnConstraintViolation", m_behaviorOnConstraintsViolation,
                "functions", m_functions);
    }
}
