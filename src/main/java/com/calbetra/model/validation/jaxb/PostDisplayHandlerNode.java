/*
 * Binds a configured mapping key to a model action. buildDependencies looks the key up in the
 * version's mappings, creates the named class, hands it the params from the XML and prepares it;
 * handlePostDisplay later executes it. The handler is stored only after every step has succeeded,
 * so a half-configured action is never run. buildDependencies must come first, and
 * handlePostDisplay does nothing while no handler is held.
 */
package com.calbetra.model.validation.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.commons.jaxb.ParamNode;
import com.calbetra.core.BuildContext;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.event.ChangeEvent;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.action.IModelAction;
import com.calbetra.text.ClassInstantiator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Runs a model action after the message of a broken rule has been shown. The mapping key names
 * the action class in rules-postdisplayhandler-mappings.properties; the params configure it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "postDisplayHandlerType")
public class PostDisplayHandlerNode implements AdapterBase {

	/**
	 * Creates and prepares the handler. Any failure is logged and leaves no handler, so showing
	 * the message then runs nothing.
	 */
	public void buildDependencies(BuildContext buildContext, ModelConfiguration modelConfiguration,
			ExpressionParser parser) {
		// Cleared first, so a repeated build that fails does not leave the handler of an earlier
		// build in place.
		m_handler = null;
		Properties mappings = buildContext
				.getProperties(BuildContext.MessageKey.RULES_POST_DISPLAY_HANDLER_MAPPINGS);
		// A missing mappings set and a key with no entry both end in the same error, with no
		// handler.
		String className = mappings == null ? null : mappings.getProperty(m_mappingKey);
		if (className == null) {
			getLogger().error("no post display handler is mapped to key '{}' in version {}", m_mappingKey, buildContext);
			return;
		}
		Object instance = ClassInstantiator.instantiate(className);
		// instanceof is false for null, so a null result from instantiate also fails this test.
		if (!(instance instanceof IModelAction)) {
			getLogger().error("post display handler '{}': class '{}' cannot be created or is not an {}", m_mappingKey,
					className, IModelAction.class.getName());
			return;
		}
		IModelAction handler = (IModelAction) instance;
		handler.setName(m_mappingKey);
		// The param nodes become a name-to-value map, used by both the support check and
		// applyParameters.
		Map<String, String> params = ParamNode.toMap(m_params);
		// Rejected parameters leave no handler, and the action is neither configured nor prepared.
		if (!handler.supportsParameters(params)) {
			getLogger().error("post display handler '{}' does not support the parameters {}", m_mappingKey, params);
			return;
		}
		// Parameters are applied before prepare, which receives the model and the parser.
		handler.applyParameters(params);
		handler.prepare(modelConfiguration, parser);
		// Assigned last, so an exception from any earlier step leaves the field null.
		m_handler = handler;
	}

	/**
	 * Runs the handler in the context the message was shown for. Its result carries nothing the
	 * caller could use, and a failure is only logged.
	 */
	public void handlePostDisplay(ModelConfiguration modelConfiguration, Document document, Context context) {
		if (m_handler == null) {
			return;
		}
		try {
			// A new, empty ChangeEvent and the JVM's default locale are passed in. Any exception
			// is caught, so a failing action does not stop the caller.
			m_handler.execute(modelConfiguration, document, context, new ChangeEvent(), Locale.getDefault());
		} catch (Exception e) {
			getLogger().error("#handlePostDisplay: handler '{}' failed in context {}", m_mappingKey, context, e);
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "mappingKey", m_mappingKey, "handler", m_handler);
	}

	@XmlAttribute(name = "mappingKey", required = true)
	private String m_mappingKey;

	@XmlElements({ @XmlElement(name = "param", type = ParamNode.class) })
	private List<ParamNode> m_params = new ArrayList<ParamNode>();

	@XmlTransient
	private IModelAction m_handler;
}
