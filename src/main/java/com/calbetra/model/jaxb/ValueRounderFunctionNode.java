/*
 * Wraps one mapped rounder function for a number node. round hands the value to it when the
 * superclass supplies a function whose condition holds, and otherwise returns the value unchanged.
 * getDescriptor passes on the function's descriptor, or null when there is no function.
 */
package com.calbetra.model.jaxb;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.FunctionDescriptor;
import com.calbetra.model.extension.IValueRounderCallFunction;
import com.calbetra.model.extension.RounderFunction;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The custom rounder of a number node: a rounder function mapped in
 * model-valuerounder-mappings.properties. While its condition does not hold, values are left as
 * they are.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "valueRounderFunctionType")
public class ValueRounderFunctionNode extends AbstractModelCallFunctionNode<IValueRounderCallFunction>
        implements RounderFunction {

    @Override
    public Object round(ModelInstance node, Document document, Context context, Object value)
            throws ConstraintsException {
        IValueRounderCallFunction rounder = getFunction();
        // Both checks are needed: without a function there is nothing to call, and while the
        // condition is inactive the value must stay as it is.
        if (rounder != null && isFunctionActive(document, context)) {
            return rounder.round(node, document, context, value);
        }
        // The same object comes back, not a copy.
        return value;
    }

    @Override
    public FunctionDescriptor getDescriptor() {
        IValueRounderCallFunction rounder = getFunction();
        return rounder != null ? rounder.getDescriptor() : null;
    }
}
