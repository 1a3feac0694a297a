package com.calbetra.model.jaxb;

import com.calbetra.text.DataUtils;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.FlaggedValueElement;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.action.AlertReference;
import com.calbetra.model.action.AlertResult;
import com.calbetra.model.extension.IConfirmationFunction;
import com.calbetra.format.ToStringFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Node of the metamodel that a holds a list of change handler functions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "changeHandlerType", propOrder = { "m_confirmationFunction", "m_functionNodes" })
public class ChangeHandlerNode implements AdapterBase
	{
	@XmlElement(name="confirmation", type=ChangeHandlerConfirmationFunctionNode.class, required=false)
	protected ChangeHandlerConfirmationFunctionNode<IConfirmationFunction> m_confirmationFunction;
	// Schema order puts the optional confirmation element before any callFunction elements,
	// matching the propOrder above.
	@XmlElements({ @XmlElement(name = "callFunction", type = ChangeHandlerCallFunctionNode.class) })
	protected List<ChangeHandlerCallFunctionNode> m_functionNodes = new ArrayList<ChangeHandlerCallFunctionNode>();

	/**
	 * Constructor
	 */
	public ChangeHandlerNode()
		{
		}

	/**
	 * called when owning container's value/state has changed
	 */
	public AlertReference handleChange(ModelInstance instance, FlaggedValueElement element, ChangeEvent evt, boolean bAfterPropagation)
		{
		AlertReference ret = null;

		// Functions run in list order. Because invokeFunction is evaluated before firstNonNull,
		// every matching function still runs after an earlier one has returned an alert, and only
		// the first non-null alert is kept.
		for (ChangeHandlerCallFunctionNode func : m_functionNodes)
			{
			// Each function belongs to exactly one phase, so a change reaches a function only
			// once: either before or after propagation.
			if (func.mustInvokeAfterPropagation() != bAfterPropagation)
				continue;
			ret = DataUtils.firstNonNull(ret, func.invokeFunction(instance, element, evt));
			}
		return ret;
		}

	/**
	 * called when owning container's value/state has changed
	 * @param modelInstance the model we're running on
	 * @param value the new value to set
	 * @param doc the document in which to set the value
	 * @param ctx the context at which to set the value
	 * @return the outcome of the confirmation function, or null if there is none
	 */
	public AlertResult confirmChange(ModelInstance modelInstance, Object value, Document doc, Context ctx)
		{
		AlertResult ret = null;

		// The confirmation element is optional. With none configured the change is neither
		// confirmed nor refused, and null is returned.
		if (m_confirmationFunction != null)
			ret = m_confirmationFunction.invokeFunction(modelInstance, value, doc, ctx);
		return ret;
		}

	/**
	 * build method resolves the function expressions
	 */
	public void buildDependencies(BuildContext context, ModelConfiguration config, ExpressionParser parser)
		{

		Properties props = config.getChangeHandlerClassMappings();
		// Without class mappings neither the confirmation nor any call function is resolved. The
		// problem is only logged and the build carries on.
		if (props != null)
			{
			if (m_confirmationFunction != null)
				m_confirmationFunction.buildDependencies(props, config, parser);
			for (ChangeHandlerCallFunctionNode function : m_functionNodes)
				function.buildDependencies(props, config, parser);
			}
		else
			getLogger().error("no {} found in version {} => change handlers cannot be resolved", BuildContext.MessageKey.MODEL_CHANGE_HANDLER_MAPPINGS.getKey(), context.toString());
		}

	@Override
	public String toString()
		{
		return ToStringFormatter.format(this, new Object[]
			{ "confirmationFunction", (m_confirmationFunction == null ? "null" : m_confirmationFunction), "functionNodes", (m_functionNodes == null ? "null" : Arrays.toString(m_functionNodes.toArray())) });
		}

	}
