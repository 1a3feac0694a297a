/*
 * Binds a mapping key and parameters read from the XML to a function object created at build time.
 * buildDependencies compiles the optional condition and, unless a function was injected with
 * setFunction beforehand, creates the function from the class the key maps to in the given
 * properties, configured with the params. Callers check isFunctionActive for the document and
 * context before using getFunction. A failed creation leaves the function null, so callers must
 * expect null.
 */
package com.calbetra.model.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.commons.jaxb.ParamNode;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.text.Configurable;
import com.calbetra.text.ModelHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A callFunction element of the model: a function class named by its mapping key in a mapping
 * file, set up with the params of the element, and called only while its optional condition
 * holds. For example <code>&lt;callFunction mappingKey="toUpperCase"&gt;&lt;param key="..."
 * value="..."/&gt;&lt;/callFunction&gt;</code>.
 *
 * @param <T> the kind of function
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractModelCallFunctionType", propOrder = { "m_conditionAttr", "m_params" })
public abstract class AbstractModelCallFunctionNode<T> implements AdapterBase {

    // Key looked up in the mapping properties; the schema requires it.
    @XmlAttribute(name = "mappingKey", required = true)
    protected String m_mappingKey;

    @XmlElement(name = "condition", required = false)
    protected String m_conditionAttr;

    // Starts empty, so getParameters works when the element has no param children.
    @XmlElement(name = "param", type = ParamNode.class, required = false)
    protected List<ParamNode> m_params = new ArrayList<ParamNode>();

    // Compiled condition, null when none is configured or it does not compile, in which case the
    // function counts as always active.
    @XmlTransient
    protected IExpression m_condition;

    // Created by buildDependencies or injected through setFunction; stays null when creation
    // fails.
    @XmlTransient
    private T m_function;

    /**
     * Compiles the condition and creates the function from the class mapped to the mapping key. A
     * function set beforehand through {@link #setFunction(Object)} is kept.
     */
    public void buildDependencies(Properties mappings, ModelConfiguration model, ExpressionParser parser) {
        m_condition = ExpressionCompiler.compileExpressionChecked(model, parser, m_conditionAttr, true);
        // Only a null function is created, so a repeated buildDependencies call, or one after
        // setFunction, keeps the existing instance, while the condition is compiled again each
        // time.
        if (m_function == null) {
            m_function = createFunction(mappings, getParameters());
            if (m_function == null) {
                getLogger().error("function '{}' cannot be created: {} will not be called", m_mappingKey, this);
            }
        }
    }

    /**
     * Creates the function mapped to the mapping key. By default the function is a
     * {@link Configurable}, checked and configured with the params.
     *
     * @return the function, or null when it cannot be created
     */
    @SuppressWarnings("unchecked")
    protected T createFunction(Properties mappings, Map<String, String> params) {
        // Subclasses can override this for functions that are not Configurable; because the cast
        // to T is unchecked, a mapped class of the wrong kind fails only where the function is
        // used as T.
        return (T) ModelHelper.createFromMappings(mappings, m_mappingKey, params, Configurable.class);
    }

    /**
     * @return the params of the element by key, in the order of the file
     */
    public Map<String, String> getParameters() {
        return ParamNode.toMap(m_params);
    }

    public String getMappingKey() {
        return m_mappingKey;
    }

    public T getFunction() {
        return m_function;
    }

    public void setFunction(T function) {
        m_function = function;
    }

    /**
     * @return true when there is no condition, or when it evaluates to true in the context
     */
    public boolean isFunctionActive(Document document, Context context) {
        // Only Boolean.TRUE activates: a condition that evaluates to null, to false or to a
        // non-boolean value such as the text "true" leaves the function inactive.
        return m_condition == null || Boolean.TRUE.equals(m_condition.evaluate(document, context));
    }

    @Override
    public String toString() {
        return ToStringFormatter.format(this, "mappingKey", m_mappingKey, "condition", m_conditionAttr,
                "params", m_params, "function", m_function);
    }
}
