/*
 * Everything a loaded version offers to the code that builds and uses it: identity and paths, the
 * loading steps, typed access to each configuration kind, and text lookups by locale.
 * Configurations are fetched by ConfigKind, properties by PropertiesKind, and bundles by
 * BundleKind together with a locale; the two enums below name the properties and bundle kinds
 * every version reads. Configurations that depend on one another link up in
 * Configuration.buildDependencies, which receives this context once all of them are loaded, so the
 * getters used there must already return loaded values.
 */
package com.calbetra.core;

import com.calbetra.action.ActionRegistry;
import com.calbetra.core.ConfigTypes.BundleKind;
import com.calbetra.core.ConfigTypes.ConfigKind;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.core.ConfigTypes.PropertiesKind;
import com.calbetra.core.DbRegistries.Registry;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Document;
import com.calbetra.dialogsconfigurable.ConfigurableDialog;
import com.calbetra.dialogsview.jaxb.DialogWizardViewConfig;
import com.calbetra.exports.ExportMap;
import com.calbetra.exports.xpath.jaxb.ExportMapping;
import com.calbetra.expression.ParserProvider;
import com.calbetra.forms.fieldlocations.FieldLocationsMapBase;
import com.calbetra.forms.fieldlocations.LocationKeys.LocationKey;
import com.calbetra.forms.fieldlocations.LocationPurpose;
import com.calbetra.forms.fieldlocations.LocationRef;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.forms.fieldlocations.jaxb.FieldLocationsMap;
import com.calbetra.forms.manualfieldlocations.jaxb.LocationTextConfig;
import com.calbetra.forms.wizardsview.jaxb.WizardViewConfig;
import com.calbetra.help.HelpTargets;
import com.calbetra.imports.ImportMap;
import com.calbetra.mappings.jaxb.MappingNode;
import com.calbetra.mappings.jaxb.MappingsNode;
import com.calbetra.message.alerts.jaxb.AlertConfig;
import com.calbetra.message.alerts.jaxb.ValidationConfig;
import com.calbetra.message.dynamicmappings.jaxb.DynamicMessageMapping;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;
import com.calbetra.model.action.IModelAction;
import com.calbetra.model.adapter.response.IViewActionDescriptor;
import com.calbetra.model.enumeration.EnumerationRegistry;
import com.calbetra.model.validation.ValidationProblem;
import com.calbetra.model.validation.Validator;
import com.calbetra.notes.DialogNote;
import com.calbetra.notes.Note;
import com.calbetra.notes.NoteItem;
import com.calbetra.notes.jaxb.NoteConfig;
import com.calbetra.progress.ProgressListener;
import com.calbetra.wizard.WizardDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * One version's view of its configuration, as the model, expressions, rules, actions, wizards,
 * imports and exports reach it: its paths, the configurations, properties and bundles loaded by
 * {@link #attach(ProgressListener)}, and the texts resolved from them. AbstractVersion implements
 * it.
 */
public interface BuildContext {

	/**
	 * The kinds of properties file every version reads. Each key is the file's base name under the
	 * resource path; the file is the key plus ".properties".
	 */
	public enum MessageKey implements PropertiesKind {
		/**
		 * Each string is the base name of its file, so WIZARD_MAPPINGS reads
		 * wizard-mappings.properties.
		 */
		DECLARED_FUNCTIONS("declared-functions"),
		MODEL_CHANGE_HANDLER_MAPPINGS("model-changehandler-mappings"),
		MODEL_VALUE_VALIDATOR_MAPPINGS("model-valuevalidator-mappings"),
		MODEL_FUNCTION_NODE_MAPPINGS("model-functionnode-mappings"),
		MODEL_VALUE_ROUNDER_MAPPINGS("model-valuerounder-mappings"),
		RULES_POST_DISPLAY_HANDLER_MAPPINGS("rules-postdisplayhandler-mappings"),
		WIZARD_CONTEXT_PROVIDER_MAPPINGS("wizard-contextprovider-mappings"),
		WIZARD_MAPPINGS("wizard-mappings"),
		VALUE_TRANSFORMER_MAPPINGS("value-transformer-mappings"),
		DIALOGS_CONFIGURATION_RESOLVER_MAPPINGS("dialogs-configresolver-mappings"),
		FIELD_RESOLVER_MAPPINGS("field-resolver-mappings"),
		/**
		 * Unlike the other entries this is not a mapping file; its base name is just version.
		 */
		VERSION_PROPERTIES("version"),
		IMPORTEXPORT_ADAPTER_MAPPINGS("importexport-adapter-mappings"),
		IMPORTEXPORT_XPATH_EXPORTER_MAPPINGS("importexport-xpath-exporter-mappings"),
		IMPORTEXPORT_XPATH_IMPORTER_MAPPINGS("importexport-xpath-importer-mappings"),
		IMPORTEXPORT_LOCAL_IMPORTER_MAPPINGS("importexport-local-importer-mappings");

		/**
		 * One string serves getKey, getName and getResourcePath, so changing a constant's string
		 * also changes the file it reads.
		 */
		private final String key;

		private MessageKey(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		/**
		 * Returns the file base name rather than a readable phrase as BundleKey does, so progress
		 * and log text shows names such as declared-functions.
		 */
		@Override
		public String getName() {
			return key;
		}

		/**
		 * The file name under the version's resource path, for example
		 * "wizard-contextprovider-mappings.properties".
		 */
		public String getResourcePath() {
			return key + ".properties";
		}
	}

	/**
	 * The kinds of message bundle every version reads.
	 */
	public enum BundleKey implements BundleKind {
		/**
		 * These strings are readable names only and give no file name; a bundle's base name comes
		 * from its BundleDescriptor.
		 */
		DIALOG_TITLES("dialog titles"),
		ENTITY_LABELS("entity labels"),
		ENTITY_DESCRIPTIONS("entity descriptions"),
		ENUM_TITLES("enum titles"),
		MESSAGES("messages"),
		TOOLTIPS("tooltips"),
		HELP_TARGETS("help targets"),
		VERSION_NLS_PROPERTIES("version nls");

		private final String name;

		private BundleKey(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	// version and paths

	public String getVersion();

	/**
	 * Bundle base names in a BundleDescriptor are relative to this path.
	 */
	public String getConfigPath();

	/**
	 * XML configuration files and properties files are named relative to this path, as their
	 * descriptors state.
	 */
	public String getResourcePath();

	public String getDbPath();

	public Registry getDbRegistry();

	// loading

	public void attach(ProgressListener listener);

	public void buildDependencies();

	/**
	 * The result is cast to whatever T the call site expects, so asking for the wrong kind fails
	 * only at the caller, with ClassCastException.
	 */
	public <T extends Configuration> T loadConfiguration(ProgressListener listener, ConfigKind configType,
			String configurationResourcePath);

	/**
	 * Generic in the same way as loadConfiguration: the cast to T takes place at the caller.
	 */
	public <T extends Configuration> T getConfiguration(ConfigKind configType);

	public String getConfigResourceName(ConfigKind configType);

	public String getDefaultVersionFor(ConfigKind configType);

	/**
	 * MessageKey.values() fits this array type, since the enum implements PropertiesKind.
	 */
	public PropertiesKind[] getPropertiesTypeValues();

	/**
	 * BundleKey.values() fits this array type, since the enum implements BundleKind.
	 */
	public BundleKind[] getBundleTypeValues();

	public Properties getProperties(PropertiesKind propertyType);

	public String getProperty(PropertiesKind propertyType, String key);

	public String getVersionProperty(String key);

	/**
	 * A bundle depends on a locale as well as a kind, whereas properties depend on the kind alone.
	 */
	public ResourceBundle getBundle(BundleKind bundleType, Locale locale);

	// configurations

	public ModelConfiguration getModel();

	/**
	 * A ParserProvider, the same type Configuration.buildDependencies receives; its getParser
	 * supplies the ExpressionParser against which actions and confirmation functions compile.
	 */
	public ParserProvider getExpressionContext();

	public EnumerationRegistry getEnumerations();

	/**
	 * These are the same MappingsNode and MappingNode types that a MappingActionRegistry is built
	 * from.
	 */
	public MappingsNode getEnumerationMappings();

	public MappingNode getEnumerationMapping(String id);

	public boolean hasValidator();

	public Validator getValidator();

	/**
	 * Both action registries follow ActionRegistry, so an unknown id gives null rather than an
	 * exception.
	 */
	public ActionRegistry<IModelAction> getModelActionRegistry();

	public ActionRegistry<IViewActionDescriptor> getViewActionRegistry();

	public HelpTargets getHelpTargets();

	public FieldLocationsMap getFieldLocationsMap();

	public FieldLocationsMapBase getFieldLocationsMapBase();

	public DialogWizardViewConfig getDialogWizardViewConfig(String dialogId, String wizardId);

	public WizardViewConfig getWizardConfig(String wizardId);

	public ConfigurableDialog getConfigurableDialog(ModelConfiguration model, Document ctx, Context formContext,
			String dialogConfigurationId, Map<String, String> parameters);

	public AlertConfig getAlertConfig(String alertId);

	public ValidationConfig getValidationConfig();

	public DynamicMessageMapping getMessageMapping(String id);

	public ImportMap getImporter(String importMapId);

	public ExportMap getExporter(String exportMapId);

	public ExportMapping getExportMapping();

	// notes

	public Collection<String> getNoteModelIds();

	public List<NoteConfig> getNoteConfigs();

	public Note getNote(String noteId);

	public List<NoteItem> getNotes(ModelConfiguration model, Document ctx, Locale locale);

	public String getNoteText(Document ctx, Context formContext, String noteId, Locale locale);

	/**
	 * This is the only note method that declares ContextException.
	 */
	public DialogNote getDialogNote(Document ctx, Context formContext, String noteId) throws ContextException;

	// field locations

	public String getLocationText(Document ctx, Context formContext, String formPageId, LocationType locationType,
			boolean markDependencies, LocationPurpose purpose, Locale locale) throws MissingResourceException;

	/**
	 * The same lookup as the overload above, with highlightTable added.
	 */
	public String getLocationText(Document ctx, Context formContext, String formPageId, LocationType locationType,
			boolean markDependencies, boolean highlightTable, LocationPurpose purpose, Locale locale)
			throws MissingResourceException;

	public LocationTextConfig getLocationConfig(LocationType locationType, String formPageId, String fieldId,
			LocationPurpose purpose);

	public String getLocationTitle(LocationRef location, Locale locale, Document ctx, Context formContext);

	public Context getParentContext(Context context, ModelNode modelNode);

	public boolean hasLocationNodes(LocationKey locationKey, LocationPurpose purpose);

	public Collection<ContextKey> getControlledValueReferences(ModelConfiguration model, Document base,
			Context defaultContext, LocationKey locationKey, boolean recursive, LocationPurpose purpose);

	/**
	 * Compared with the shorter overload, this one also takes a context for each location key and
	 * a map of returned field names.
	 */
	public Collection<ContextKey> getControlledValueReferences(ModelConfiguration model, Document base,
			Context defaultContext, LocationKey locationKey, Map<LocationKey, Context> locationContextMap,
			Map<String, String> returnFieldNames, boolean recursive, LocationPurpose purpose);

	// texts

	public String getMessage(BundleKind bundleType, String key, Locale locale);

	/**
	 * Overloads with nullIfMissing let the caller choose between null and an exception for a
	 * missing key; the others fix that choice internally.
	 */
	public String getMessage(BundleKind bundleType, String key, Locale locale, boolean nullIfMissing);

	/**
	 * These two overloads name no BundleKind, so the kind they read is decided inside the version.
	 */
	public String getMessage(String key, Locale locale) throws MissingResourceException;

	public String getMessage(String key, boolean nullIfMissing, Locale locale) throws MissingResourceException;

	public String getMessageText(Locale locale, String key, Object... params) throws MissingResourceException;

	/**
	 * getMessageText declares MissingResourceException while getMessageFormatted does not; being
	 * unchecked, it is not prevented from escaping either.
	 */
	public String getMessageText(Locale locale, String key, boolean nullIfMissing, Object... params)
			throws MissingResourceException;

	public String getMessageFormatted(Locale locale, String key, boolean nullIfMissing, Object... params);

	public String getMessageFormatted(Locale locale, String key, Object... params);

	public String getDynamicMessage(String key, Locale locale, Document ctx, Context formContext)
			throws MissingResourceException;

	public String getVersionNlsMessage(String key, Locale locale);

	public String getTooltip(Locale locale, String tooltipId);

	public String getDialogTitle(String dialogId, Locale locale, Document ctx, Context formContext)
			throws MissingResourceException;

	public String getDialogShortTitle(String dialogId, Locale locale) throws MissingResourceException;

	public String getDialogTooltip(String dialogId, Locale locale, Document document, Context context)
			throws MissingResourceException;

	/**
	 * Takes the whole WizardDefinition, whereas getWizardStateTitle below is keyed by ids.
	 */
	public String getWizardTitle(Locale locale, Document document, Context context, WizardDefinition wizardDefinition)
			throws MissingResourceException;

	public String getWizardStateTitle(Locale locale, String wizardId, String stateId, String dialogId,
			Document document, Context context) throws MissingResourceException;

	public String getAccessibleLabel(String modelId, Locale locale);

	public String getEntityLabel(String modelId, Document ctx, Context formContext, Locale locale);

	public String getEntityLabel(String modelId, Document ctx, Context formContext, Locale locale, boolean unbroken);

	public String getEntityDescription(String modelId, Document ctx, Context formContext, Locale locale);

	public String getNodeLabel(ModelNode node, Document ctx, Context formContext, Locale locale)
			throws MissingResourceException;

	public String getNodeLabel(ModelNode node, Document ctx, Context formContext, Locale locale, boolean unbroken)
			throws MissingResourceException;

	public String getNodeDescription(ModelNode node, Document ctx, Context formContext, Locale locale)
			throws MissingResourceException;

	public String getDisabledTooltip(String modelId, Locale locale);

	public String getEnumTitle(String enumId, String valueId, Locale locale) throws MissingResourceException;

	public String getValidationProblemText(Document ctx, Context formContext, ModelNode node,
			ValidationProblem valProblem, Locale locale);

	public String getConstraintsErrorText(ConstraintsException constraintsException, Document ctx, Locale locale);
}
