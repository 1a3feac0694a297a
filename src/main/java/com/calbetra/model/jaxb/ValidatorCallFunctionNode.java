/*
 * Wraps one mapped validator function. validate runs it only when the superclass supplies a
 * function and reports it active at the context. A rejection comes back as the
 * ConstraintsException the function throws.
 */
package com.calbetra.model.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.AbstractValidatorFunction;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A validator function of a value node, mapped in model-valuevalidator-mappings.properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "validatorCallFunctionType")
public class ValidatorCallFunctionNode extends AbstractModelCallFunctionNode<AbstractValidatorFunction> {

    /**
     * Runs the validator on the new value of the node, when it exists and its condition holds.
     *
     * @throws ConstraintsException
     *             if the value is rejected
     */
    public void validate(ModelInstance node, Document document, Context context, Object value)
            throws ConstraintsException {
        AbstractValidatorFunction validator = getFunction();
        // With no function, or an inactive condition, the call does nothing, so this function
        // accepts the value.
        if (validator != null && isFunctionActive(document, context)) {
            // Throwing is the only way to reject; a normal return accepts.
            validator.invoke(node, document, context, value);
        }
    }
}
