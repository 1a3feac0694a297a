/*
 * Binds dialogs-configurable.xml and turns a configuration id into a ConfigurableDialog.
 * initialize indexes the configurations by id, buildDependencies compiles each field's enable text
 * into an expression stored on the field, and getConfiguration filters the fields by evaluating
 * those expressions and merges the parameters. These must run in that order: before initialize no
 * id is found, and before buildDependencies every field the model knows counts as enabled because
 * its expression is still null.
 */
package com.calbetra.dialogsconfigurable.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.core.BuildContext;
import com.calbetra.core.ConfigTypes;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.dialogsconfigurable.ConfigurableDialog;
import com.calbetra.expression.ExpressionCompiler;
import com.calbetra.expression.IExpression;
import com.calbetra.expression.ParserProvider;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.model.ModelConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of dialogs-configurable.xml: dialogs whose fields and parameters are configured, each under
 * an id, rather than fixed by the dialog.
 */
@XmlRootElement(name = "configurableDialogs")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "configurableDialogsType")
public class ConfigurableDialogsConfig implements IInitializable, ConfigTypes.Configuration, AdapterBase {

	@XmlElements(@XmlElement(name = "configurableDialog", type = ConfigurableDialogNode.class))
	private List<ConfigurableDialogNode> m_dialogs = new ArrayList<ConfigurableDialogNode>();

	@XmlTransient
	private Map<String, ConfigurableDialogNode> m_dialogsIndex = new HashMap<String, ConfigurableDialogNode>();

	/**
	 * With a repeated id the last configuration wins.
	 */
	@Override
	public void initialize() {
		m_dialogsIndex.clear();
		for (ConfigurableDialogNode dialog : m_dialogs) {
			// put returns the configuration it replaced, which marks a duplicate. The replaced
			// configuration stays in m_dialogs and still has its fields compiled.
			if (m_dialogsIndex.put(dialog.m_id, dialog) != null) {
				getLogger().error("configurable dialog '{}' is declared more than once", dialog.m_id);
			}
		}
	}

	/**
	 * Compiles the fields' enabling conditions against the version's model.
	 */
	@Override
	public void buildDependencies(BuildContext context, ParserProvider parserProvider) {
		ModelConfiguration model = context.getModel();
		for (ConfigurableDialogNode dialog : m_dialogs) {
			for (FieldNode field : dialog.m_fields) {
				// The parser is fetched from the provider once per field, and the result is
				// written straight onto the field node.
				field.m_enable = ExpressionCompiler.compileExpressionChecked(model, parserProvider.getParser(),
						field.m_enableAttr, true);
			}
		}
	}

	/**
	 * The dialog of the configuration as opened at formContext: the fields whose condition holds
	 * there (a field the model does not have is logged and left out), and the configured
	 * parameters with the given ones put over them. Null, with an error logged, for an unknown id.
	 */
	public ConfigurableDialog getConfiguration(ModelConfiguration model, Document document, Context formContext,
			String dialogConfigurationId, Map<String, String> parameters) {
		ConfigurableDialogNode dialog = m_dialogsIndex.get(dialogConfigurationId);
		if (dialog == null) {
			getLogger().error("no configurable dialog '{}'", dialogConfigurationId);
			return null;
		}
		List<String> fieldIds = new ArrayList<String>();
		for (FieldNode field : dialog.m_fields) {
			// The model check happens on every call, so a missing field is logged each time the
			// configuration is opened and is skipped whatever its condition.
			if (model.getNode(field.m_id) == null) {
				getLogger().error("configurable dialog '{}': no field '{}' in model {}", dialog.m_id, field.m_id,
						model.getMajorVersion());
			} else if (field.m_enable == null || Boolean.TRUE.equals(field.m_enable.evaluate(document, formContext))) {
				// Fields keep configuration order. Example: fields a (no condition), b (condition
				// false) and c (not in the model) give [a].
				fieldIds.add(field.m_id);
			}
		}
		// The LinkedHashMap keeps the configured order. A caller value replaces a configured one
		// under the same name but keeps its position, and new names follow in the caller's order.
		Map<String, String> allParameters = new LinkedHashMap<String, String>();
		for (ParamNode param : dialog.m_params) {
			// A name repeated in the XML keeps its last value.
			allParameters.put(param.m_name, param.m_value);
		}
		// Null parameters mean no overrides.
		if (parameters != null) {
			allParameters.putAll(parameters);
		}
		// The stored context is formContext, the one the field conditions were evaluated in.
		return new ConfigurableDialog(dialog.m_id, dialog.m_dialogId, formContext, fieldIds, allParameters);
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "configurableDialogType")
	public static class ConfigurableDialogNode {

		@XmlAttribute(name = "id", required = true)
		private String m_id;

		/**
		 * Passed through to ConfigurableDialog unchanged; nothing stops several configurations
		 * from sharing one dialog.
		 */
		@XmlAttribute(name = "dialogId", required = true)
		private String m_dialogId;

		@XmlElements(@XmlElement(name = "param", type = ParamNode.class))
		private List<ParamNode> m_params = new ArrayList<ParamNode>();

		@XmlElements(@XmlElement(name = "field", type = FieldNode.class))
		private List<FieldNode> m_fields = new ArrayList<FieldNode>();

		@Override
		public String toString() {
			return ToStringFormatter.format(this, "id", m_id, "dialogId", m_dialogId);
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "configurableDialogParamType")
	public static class ParamNode {

		@XmlAttribute(name = "name", required = true)
		private String m_name;

		@XmlAttribute(name = "value", required = true)
		private String m_value;
	}

	/**
	 * A field of a configurable dialog; without a condition it is always shown.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "configurableDialogFieldType")
	public static class FieldNode {

		/**
		 * A model node id, checked against the model each time the dialog is opened.
		 */
		@XmlAttribute(name = "id", required = true)
		private String m_id;

		@XmlElement(name = "enable", required = false)
		private String m_enableAttr;

		/**
		 * Set by the outer class's buildDependencies; null means the field is always shown.
		 */
		@XmlTransient
		private IExpression m_enable;
	}
}
