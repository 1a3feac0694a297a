/*
 * Wraps a confirmation function for a model node. When the inherited confirmation condition is
 * active for the document and context, it calls the function with the current element and the
 * proposed new value. It returns the function's AlertResult, or null when the condition is
 * inactive or no function is set. Building is delegated entirely to the superclass.
 */
package com.calbetra.model.jaxb;

import com.calbetra.commons.jaxb.AbstractConfirmationFunctionNode;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.IPrecallFunction;
import com.calbetra.model.action.AlertResult;
import com.calbetra.model.extension.IConfirmationFunction;

import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper to a <tt>IConfirmationFunction</tt> implementation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "confirmationFunctionType",
         propOrder =
         {
             "m_conditionAttr",
             "m_alertId",
             "m_params"
         })
public class ChangeHandlerConfirmationFunctionNode<T extends IConfirmationFunction>
        extends AbstractConfirmationFunctionNode<IPrecallFunction> {

    // Adds no build steps of its own.
    @Override
    public void buildDependencies(Properties properties, ModelConfiguration c, ExpressionParser p) {
        super.buildDependencies(properties, c, p);
    }

    public AlertResult invokeFunction(ModelInstance pCurrentElt,
                                      Object pNewValue,
                                      Document pDocument,
                                      Context pContext) {
        // Stays null when the confirmation is inactive or no function is available.
        AlertResult result = null;

        if (isConfirmationActive(pDocument, pContext)) {

            // The superclass types the function as IPrecallFunction, so it is cast here. A
            // function that does not also implement IConfirmationFunction causes a
            // ClassCastException.
            IConfirmationFunction function = (IConfirmationFunction) getFunction();
            if (function != null) {
                result = function.confirm(pCurrentElt, pNewValue, pDocument, pContext);
            }
        }

        return result;
    }
}
