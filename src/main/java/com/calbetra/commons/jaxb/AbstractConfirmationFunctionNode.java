/*
 * JAXB fills the mapping key, the condition text, the alert id and the params. buildDependencies
 * then compiles the condition and creates the function, and only after that do
 * isConfirmationActive and getFunction reflect the configuration. Before that call the condition
 * is null, so isConfirmationActive returns true and getFunction returns null. A function that
 * cannot be created is logged and leaves getFunction returning null instead of throwing.
 */
package com.calbetra.commons.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IExpression;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.IPrecallFunction;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.text.Configurable;
import com.calbetra.text.ModelHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A confirmation element: a function, named by its mapping key in a mapping file, that is called
 * before a change while the optional condition holds, and may ask the user through an alert.
 * Subclasses declare the element's XML type and list these properties in their propOrder
 * (m_conditionAttr, m_alertId, m_params).
 *
 * @param <T> the kind of function
 */
@XmlTransient
public abstract class AbstractConfirmationFunctionNode<T extends IPrecallFunction> implements AdapterBase {

	@XmlAttribute(name = "mappingKey", required = true)
	protected String m_mappingKey;

	@XmlElement(name = "condition", required = false)
	protected String m_conditionAttr;

	@XmlElement(name = "alertId", required = false)
	protected String m_alertId;

	@XmlElement(name = "param", type = ParamNode.class, required = false)
	protected List<ParamNode> m_params = new ArrayList<ParamNode>();

	/**
	 * The compiled form of m_conditionAttr, set by buildDependencies; isConfirmationActive treats
	 * null as no condition.
	 */
	@XmlTransient
	protected IExpression m_condition;

	@XmlTransient
	private T m_function;

	/**
	 * Compiles the condition, creates the function from the class mapped to the mapping key,
	 * configures it with the params and gives it the alert id.
	 */
	@SuppressWarnings("unchecked")
	public void buildDependencies(Properties mappings, ModelConfiguration model, ExpressionParser parser) {
		m_condition = ExpressionCompiler.compileExpressionChecked(model, parser, m_conditionAttr, true);
		Map<String, String> params = ParamNode.toMap(m_params);
		// The params are handed to the created object, which is asked for only as a Configurable;
		// the IPrecallFunction check below narrows it.
		Configurable function = ModelHelper.createFromMappings(mappings, m_mappingKey, params, Configurable.class);
		if (function instanceof IPrecallFunction) {
			// Only IPrecallFunction is verified here, not the subclass's T.
			m_function = (T) function;
			m_function.setAlertId(m_alertId);
		} else {
			// Reset so that a repeated buildDependencies that fails does not keep a function from
			// an earlier run.
			m_function = null;
			getLogger().error("confirmation function '{}' cannot be created or is not an {}: {}", m_mappingKey,
					IPrecallFunction.class.getName(), function);
		}
	}

	/**
	 * @return true when there is no condition, or when it evaluates to true in the context
	 */
	public boolean isConfirmationActive(Document document, Context context) {
		// Boolean.TRUE.equals counts a null or non-Boolean result as false, so the confirmation is
		// then inactive.
		return m_condition == null || Boolean.TRUE.equals(m_condition.evaluate(document, context));
	}

	/**
	 * @return the function, or null when it could not be created
	 */
	public T getFunction() {
		return m_function;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "mappingKey", m_mappingKey, "condition", m_conditionAttr, "alertId",
				m_alertId, "params", m_params);
	}
}
