/*
 * Adds expression-valued lower and upper bounds to a simple value node. buildDependencies turns
 * the bound texts read from the XML into expressions, so it must run before any check.
 * checkValueConstraints then runs the superclass checks, converts their result to the node's value
 * type, evaluates each bound in the current document and context, and throws an adjustable
 * exception carrying the violated bound. The bounds are evaluated again on every check, so they
 * can follow other values of the document.
 */
package com.calbetra.model.jaxb;

import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.container.ContainerConstraintsException;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelConfiguration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Base class for value nodes whose values are ordered (numbers, dates) and may be bounded by a
 * minimum and a maximum. The bounds are expressions, evaluated in the context of the value. A value
 * out of its bounds is adjustable: the violated bound is proposed as the replacement.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractMinMaxValueType", propOrder = {
    "m_minValueAttr",
    "m_maxValueAttr"
})
public abstract class AbstractMinMaxValueNode<T> extends AbstractSimpleValueNode<T> {

    // Raw text of the minimum expression as read from the XML; only its compiled form in
    // m_minValue is used when checking.
    @XmlElement(name = "minValue", required = false)
    protected String m_minValueAttr;

    @XmlElement(name = "maxValue", required = false)
    protected String m_maxValueAttr;

    // Compiled minimum, set by buildDependencies; null means there is no lower bound.
    @XmlTransient
    protected IExpression m_minValue;

    @XmlTransient
    protected IExpression m_maxValue;

    @Override
    public void buildDependencies(BuildContext buildContext, ModelConfiguration model, ExpressionParser parser) {
        super.buildDependencies(buildContext, model, parser);

        // A bound that is not configured, or does not compile, leaves that side unbounded.
        m_minValue = ExpressionCompiler.compileExpressionChecked(model, parser, m_minValueAttr, true);
        m_maxValue = ExpressionCompiler.compileExpressionChecked(model, parser, m_maxValueAttr, true);
    }

    /**
     * @return the minimum in the context, or null when there is none
     */
    public T getMinValue(Document document, Context context) {
        return evaluateBound(m_minValue, document, context);
    }

    /**
     * @return the maximum in the context, or null when there is none
     */
    public T getMaxValue(Document document, Context context) {
        return evaluateBound(m_maxValue, document, context);
    }

    // Serves both bound getters: a missing expression gives null, and a result that cannot be
    // converted to T is logged and also gives null, so a faulty bound never rejects a value.
    protected T evaluateBound(IExpression bound, Document document, Context context) {
        if (bound == null) {
            return null;
        }
        Object value = bound.evaluate(document, context);
        T result = toValue(value);
        // A null result of the expression is not an error; only a non-null result that fails
        // conversion is logged.
        if (value != null && result == null) {
            getLogger().error("the bound {} of node {} evaluated to {}, which is not a {} value => the bound is ignored",
                    bound, getId(), value, getValueType());
        }
        return result;
    }

    /**
     * Converts a value to the value type of the node, as its container stores it.
     *
     * @return the converted value, or null when it cannot be converted
     */
    @SuppressWarnings("unchecked")
    protected T toValue(Object value) {
        // The value type's converter both checks and converts; a value it rejects becomes null
        // instead of an exception, so callers can treat it as absent.
        try {
            return (T) getValueType().convert(value);
        } catch (ContainerConstraintsException e) {
            return null;
        }
    }

    /**
     * Checks the bounds after the constraints of the superclass. The minimum is checked first.
     */
    @Override
    protected Object checkValueConstraints(Document document, Context context, Object newValue)
            throws ConstraintsException {
        // The superclass may return a value other than newValue, so the bounds are tested on what
        // it returns.
        Object value = super.checkValueConstraints(document, context, newValue);
        T typedValue = toValue(value);
        // A null value, or one that cannot be converted, skips both bound checks and is returned
        // unchanged.
        if (typedValue != null) {
            T min = getMinValue(document, context);
            // The minimum is checked first, so when a minimum lies above the maximum only
            // TOO_SMALL is reported. A value equal to a bound passes: with a minimum of 10, the
            // value 10 compares as 0 and is accepted.
            if (min != null && compare(typedValue, min) < 0) {
                // The violated bound travels in the exception as the proposed replacement: a value
                // of 3 against a minimum of 5 proposes 5.
                throw configureAdjustableConstraintsException(document, context, min,
                        createConstraintsException(getMinValueMessageCode(), false, document, context,
                                ConstraintsException.Type.TOO_SMALL, context, min),
                        null);
            }
            T max = getMaxValue(document, context);
            if (max != null && compare(typedValue, max) > 0) {
                throw configureAdjustableConstraintsException(document, context, max,
                        createConstraintsException(getMaxValueMessageCode(), false, document, context,
                                ConstraintsException.Type.TOO_LARGE, context, max),
                        null);
            }
        }
        return value;
    }

    // Relies on T being comparable with itself, as Calendar is for DateNode; a T that is not
    // Comparable fails here with a ClassCastException.
    @SuppressWarnings("unchecked")
    protected int compare(T value, T bound) {
        return ((Comparable<Object>) value).compareTo(bound);
    }

    /**
     * @return the message code of a value below its minimum
     */
    public abstract String getMinValueMessageCode();

    /**
     * @return the message code of a value above its maximum
     */
    public abstract String getMaxValueMessageCode();
}
