/*
 * Loads one version's configuration once and then answers lookups against it. The constructor
 * fills descriptor maps for the XML config files, properties files and resource bundles, and
 * derives the config and resource paths from the version string. attach then builds the DB
 * registry, reads the properties files and declared functions, loads each configuration type and
 * the import and export maps into shared maps. buildDependencies then lets each loaded
 * configuration and map resolve its references against the expression parser. The other methods
 * read those maps to produce messages, titles, labels, notes, alerts and the value references
 * found by walking field locations, so calls must go constructor, attach, buildDependencies, then
 * lookups.
 */
package com.calbetra.core;

import com.calbetra.nls.FallbackMessages;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.adapter.AdapterBase;
import com.calbetra.progress.ProgressListener;
import com.calbetra.action.ActionRegistry;
import com.calbetra.action.MappingActionRegistry;
import com.calbetra.core.ConfigTypes.BundleDescriptor;
import com.calbetra.core.ConfigTypes.BundleKind;
import com.calbetra.core.ConfigTypes.ConfigDescriptor;
import com.calbetra.core.ConfigTypes.ConfigDescriptorImpl;
import com.calbetra.core.ConfigTypes.ConfigFile;
import com.calbetra.core.ConfigTypes.ConfigKind;
import com.calbetra.core.ConfigTypes.ConfigLoader;
import com.calbetra.core.ConfigTypes.Configuration;
import com.calbetra.core.ConfigTypes.PropertiesDescriptor;
import com.calbetra.core.ConfigTypes.PropertiesKind;
import com.calbetra.core.DbRegistries.DefaultRegistry;
import com.calbetra.core.DbRegistries.Registry;
import com.calbetra.data.Context;
import com.calbetra.data.ContextKey;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.data.MapContext;
import com.calbetra.dialogsconfigurable.ConfigurableDialog;
import com.calbetra.dialogsconfigurable.jaxb.ConfigurableDialogsConfig;
import com.calbetra.dialogsview.jaxb.DialogWizardViewConfig;
import com.calbetra.dialogsview.jaxb.DialogsViewConfig;
import com.calbetra.exporters.jaxb.ExporterConfig;
import com.calbetra.exporters.jaxb.ExportersConfig;
import com.calbetra.exports.ExportMap;
import com.calbetra.exports.xpath.jaxb.ExportMapping;
import com.calbetra.expression.ParserProvider;
import com.calbetra.forms.fieldlocations.FieldLocation;
import com.calbetra.forms.fieldlocations.FieldLocationsMapBase;
import com.calbetra.forms.fieldlocations.LocationKeys.LocationIdKey;
import com.calbetra.forms.fieldlocations.LocationKeys.LocationKey;
import com.calbetra.forms.fieldlocations.LocationLink;
import com.calbetra.forms.fieldlocations.LocationNode;
import com.calbetra.forms.fieldlocations.LocationPurpose;
import com.calbetra.forms.fieldlocations.LocationRef;
import com.calbetra.forms.fieldlocations.LocationType;
import com.calbetra.forms.fieldlocations.MainLocation;
import com.calbetra.forms.fieldlocations.jaxb.DialogNode;
import com.calbetra.forms.fieldlocations.jaxb.FieldLocationsMap;
import com.calbetra.forms.fieldlocations.jaxb.PanelNode;
import com.calbetra.forms.fieldlocations.jaxb.PanelReferenceNode;
import com.calbetra.forms.fieldlocations.jaxb.SimpleDialogNode;
import com.calbetra.forms.fieldlocations.jaxb.SimpleModelNode;
import com.calbetra.forms.fieldlocations.jaxb.TableNode;
import com.calbetra.forms.mainfieldlocations.jaxb.MainFieldLocationsMap;
import com.calbetra.forms.manualfieldlocations.ManualLocationText;
import com.calbetra.forms.manualfieldlocations.jaxb.LocationTextConfig;
import com.calbetra.forms.manualfieldlocations.jaxb.ManualFieldLocationsMap;
import com.calbetra.forms.wizardsview.jaxb.WizardViewConfig;
import com.calbetra.forms.wizardsview.jaxb.WizardsViewConfig;
import com.calbetra.help.HelpTargets;
import com.calbetra.help.jaxb.HelpTargetsNode;
import com.calbetra.imports.ExpressionImportMap;
import com.calbetra.imports.ImportMap;
import com.calbetra.imports.ModelImportMap;
import com.calbetra.importers.jaxb.ImportableExtensionNode;
import com.calbetra.importers.jaxb.ImporterConfig;
import com.calbetra.importers.jaxb.ImportersConfig;
import com.calbetra.jaxb.IInitializable;
import com.calbetra.mappings.jaxb.MappingNode;
import com.calbetra.mappings.jaxb.MappingsNode;
import com.calbetra.message.render.MessageRenderContext;
import com.calbetra.message.render.MessageRenderer;
import com.calbetra.message.alerts.jaxb.AlertConfig;
import com.calbetra.message.alerts.jaxb.AlertsConfig;
import com.calbetra.message.alerts.jaxb.ValidationConfig;
import com.calbetra.message.dynamicmappings.jaxb.DynamicMessageMapping;
import com.calbetra.message.dynamicmappings.jaxb.DynamicMessageMappings;
import com.calbetra.message.mappings.jaxb.Message;
import com.calbetra.message.mappings.jaxb.MessageMappings;
import com.calbetra.message.mappings.jaxb.ParamType;
import com.calbetra.message.mappings.jaxb.TextParamType;
import com.calbetra.message.staticmappings.jaxb.StaticMessageMapping;
import com.calbetra.message.staticmappings.jaxb.StaticMessageMappings;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.DeclaredFunctions;
import com.calbetra.model.EntryModel;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.ModelNode;
import com.calbetra.model.ModelParent;
import com.calbetra.model.action.IModelAction;
import com.calbetra.model.adapter.response.IViewActionDescriptor;
import com.calbetra.model.enumeration.EnumerationRegistry;
import com.calbetra.model.enumeration.jaxb.Enumerations;
import com.calbetra.model.jaxb.AbstractModel;
import com.calbetra.model.jaxb.Model;
import com.calbetra.model.validation.Validator;
import com.calbetra.model.validation.ValidationProblem;
import com.calbetra.model.validation.jaxb.DocumentRules;
import com.calbetra.notes.DialogNote;
import com.calbetra.notes.Note;
import com.calbetra.notes.NoteCollector;
import com.calbetra.notes.NoteItem;
import com.calbetra.notes.jaxb.NoteConfig;
import com.calbetra.notes.jaxb.NotesConfig;
import com.calbetra.text.DataUtils;
import com.calbetra.text.ResourceLoader;
import com.calbetra.text.StringUtils;
import com.calbetra.wizard.WizardDefinition;
import com.calbetra.wizard.WizardState;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Passes itself as the BuildContext to the config loaders and descriptors, and to DefaultRegistry,
 * so those objects can read paths, properties and configurations of this same version.
 */
public abstract class AbstractVersion implements BuildContext, AdapterBase {

	/**
	 * Returned by getDefaultVersion, and therefore by getDefaultVersionFor, for every key that
	 * isKnownKey accepts.
	 */
	public static final String VERSION_TYPE = "core";
	/**
	 * Appended under the config path by getDbPath to form the DB folder.
	 */
	public static final String DB_ROOT = "db";

	/**
	 * Appended to a model id to get its accessible-label key in the ENTITY_LABELS bundle, e.g.
	 * "amount" gives "amount.accessible".
	 */
	public static final String KEY_ACCESSIBLE_DESCRIPTION = ".accessible";
	/**
	 * Appended to a label key to find the unbroken variant that getEntityLabel tries first, e.g.
	 * "amount" gives "amount.unbroken".
	 */
	public static final String KEY_ENTITY_LABEL_UNBROKEN = ".unbroken";

	/**
	 * Builds the short-title key in the DIALOG_TITLES bundle, e.g. dialog "D1" gives "D1.short".
	 */
	public static final String DIALOG_SHORT_TITLE_KEY_FORMAT = "%s.short";
	/**
	 * Builds the tooltip key in the DIALOG_TITLES bundle, e.g. "D1.tooltip"; getDialogTooltip
	 * falls back to the full dialog title when it is missing.
	 */
	public static final String DIALOG_TOOLTIP_TITLE_KEY_FORMAT = "%s.tooltip";
	/**
	 * Takes the wizard id then the state id, e.g. "W1" and "S2" give "WIZARD_W1.S2".
	 */
	public static final String WIZARD_STATE_DIALOG_TITLE_KEY_FORMAT = "WIZARD_%s.%s";	
	
	/**
	 * Each constant ties an XML file name to the class it is read into, the ConfigKind under which
	 * the result is stored, and an optional loader that turns the read object into a
	 * Configuration; the constructor registers them by kind through registerConfigFileTypes.
	 */
	protected enum ConfigFileType implements ConfigFile {

		/**
		 * A null xmlConfig means the file could not be read; the null result leads attach to
		 * throw, since getModel then finds nothing.
		 */
		MODEL("model.xml", Model.class, ConfigKey.MODEL, new ConfigLoader() {
			@Override
			public Configuration load(IInitializable xmlConfig, BuildContext context) {
				if (xmlConfig == null) {
					return null;
				}
				AbstractModel model = (AbstractModel) xmlConfig;
				// Gives the model a reference to this version before it is stored, so the model
				// can reach this version's other resources later.
				model.setVersionDescriptor(context);
				return model;
			}
		}),
		
		ENUMERATIONS("enums.xml", Enumerations.class, ConfigKey.ENUMERATIONS),
		/**
		 * ENUMERATION_MAPPINGS and both action registries all read a MappingsNode; only the two
		 * action registries wrap it through a loader.
		 */
		ENUMERATION_MAPPINGS("enum-mappings.xml", MappingsNode.class, ConfigKey.ENUMERATION_MAPPINGS),
		VALIDATOR("rules.xml", DocumentRules.class, ConfigKey.VALIDATOR),

		/**
		 * Wraps the mappings in a registry of model actions; getModelActionRegistry casts the
		 * stored configuration back to ActionRegistry<IModelAction>.
		 */
		MODEL_ACTION_REGISTRY("action-model-mappings.xml", MappingsNode.class, ConfigKey.MODEL_ACTION_REGISTRY,
				new ConfigLoader() {
					@Override
					public Configuration load(IInitializable xmlConfig, BuildContext context) {
						if (xmlConfig == null) {
							return null;
						}
						return new MappingActionRegistry<IModelAction>((MappingsNode) xmlConfig);
					}
				}),

		/**
		 * Same wrapping for view action descriptors, read back by getViewActionRegistry.
		 */
		VIEW_ACTION_REGISTRY("action-view-mappings.xml", MappingsNode.class, ConfigKey.VIEW_ACTION_REGISTRY,
				new ConfigLoader() {
					@Override
					public Configuration load(IInitializable xmlConfig, BuildContext context) {
						if (xmlConfig == null) {
							return null;
						}
						return new MappingActionRegistry<IViewActionDescriptor>((MappingsNode) xmlConfig);
					}
		}),
		HELP_TARGETS("help.xml", HelpTargetsNode.class, ConfigKey.HELP_TARGETS),

		MAIN_FIELD_LOCATIONS_MAP("field-locations-main.xml", MainFieldLocationsMap.class,
				ConfigKey.MAIN_FIELD_LOCATIONS_MAP),
		MANUAL_FIELD_LOCATIONS_MAP("field-locations-manual.xml", ManualFieldLocationsMap.class,
				ConfigKey.MANUAL_FIELD_LOCATIONS_MAP),
		
		FIELD_LOCATIONS_MAP("field-locations.xml", FieldLocationsMap.class, ConfigKey.FIELD_LOCATIONS_MAP),
		
		CONFIGURABLE_DIALOGS("dialogs-configurable.xml", ConfigurableDialogsConfig.class, ConfigKey.CONFIGURABLE_DIALOGS),
		
		/**
		 * Unlike the other loaders, this one returns an empty DialogsViewConfig instead of null
		 * when no file was read.
		 */
		DIALOGS_VIEW("dialogs-view.xml", DialogsViewConfig.class, ConfigKey.DIALOGS_VIEW, new ConfigLoader() {

			@Override
			public Configuration load(IInitializable xmlConfig, BuildContext version) {
				if (xmlConfig == null) {
					return new DialogsViewConfig();
				}
				return (Configuration) xmlConfig;
			}
		}),
		WIZARDS_VIEW("wizards-view.xml", WizardsViewConfig.class, ConfigKey.WIZARDS_VIEW),
		/**
		 * Read into MessageMappings, which getMessageMappingEntry expects; the three mappings
		 * below are read into DynamicMessageMappings for getDynamicMessageMapping.
		 */
		DIALOG_TITLE_MAPPINGS("dialog-title-mappings.xml", MessageMappings.class, ConfigKey.DIALOG_TITLE_MAPPINGS),
		MESSAGE_MAPPINGS("message-mappings.xml", DynamicMessageMappings.class, ConfigKey.MESSAGE_MAPPINGS),
		ENTITY_LABEL_MAPPINGS("entity-label-mappings.xml", DynamicMessageMappings.class, ConfigKey.ENTITY_LABEL_MAPPINGS),
		ENTITY_DESCRIPTION_MAPPINGS("entity-description-mappings.xml", DynamicMessageMappings.class, ConfigKey.ENTITY_DESCRIPTION_MAPPINGS),
		ALERTS_CONFIG("alerts.xml", AlertsConfig.class, ConfigKey.ALERTS_CONFIG),
		NOTES_CONFIG("notes.xml", NotesConfig.class, ConfigKey.NOTES_CONFIG),
		IMPORTERS("importers.xml", ImportersConfig.class,ConfigKey.IMPORTERS),		
		EXPORTERS("exporters.xml", ExportersConfig.class,ConfigKey.EXPORTERS);
		
		/**
		 * Built once per constant by the constructors below.
		 */
		private ConfigDescriptor descriptor;

		/**
		 * Order in which attach loads configurations; it holds one key for each of the 21
		 * constants, so a new constant whose key is left out here is registered but never loaded.
		 */
		protected static final ConfigKind[] CONFIGURATION_TYPES = {
				ConfigKey.MODEL,
				ConfigKey.ENUMERATION_MAPPINGS,
				ConfigKey.ENUMERATIONS,
				ConfigKey.VALIDATOR,
				ConfigKey.MODEL_ACTION_REGISTRY,
				ConfigKey.VIEW_ACTION_REGISTRY,
				ConfigKey.HELP_TARGETS, 
				ConfigKey.MAIN_FIELD_LOCATIONS_MAP, 
				ConfigKey.MANUAL_FIELD_LOCATIONS_MAP,
				ConfigKey.FIELD_LOCATIONS_MAP,								
				ConfigKey.CONFIGURABLE_DIALOGS,
				ConfigKey.DIALOGS_VIEW,
				ConfigKey.WIZARDS_VIEW, 
				ConfigKey.DIALOG_TITLE_MAPPINGS, 
				ConfigKey.MESSAGE_MAPPINGS,
				ConfigKey.ENTITY_LABEL_MAPPINGS,
				ConfigKey.ALERTS_CONFIG,
				ConfigKey.ENTITY_DESCRIPTION_MAPPINGS,
				ConfigKey.NOTES_CONFIG,
				ConfigKey.IMPORTERS,
				ConfigKey.EXPORTERS};

		
		/**
		 * Order in which buildDependencies visits configurations; it has the same 21 keys as the
		 * load order, except that MODEL comes after ENUMERATION_MAPPINGS, ENUMERATIONS and
		 * VALIDATOR.
		 */
		protected static final ConfigKind[] DEPENDENCY_CONFIGURATION_TYPES = {
				ConfigKey.ENUMERATION_MAPPINGS,
				ConfigKey.ENUMERATIONS,
				ConfigKey.VALIDATOR,
				ConfigKey.MODEL,
				ConfigKey.MODEL_ACTION_REGISTRY,
				ConfigKey.VIEW_ACTION_REGISTRY,
				ConfigKey.HELP_TARGETS, 
				ConfigKey.MAIN_FIELD_LOCATIONS_MAP, 
				ConfigKey.MANUAL_FIELD_LOCATIONS_MAP,

				ConfigKey.FIELD_LOCATIONS_MAP,								
				ConfigKey.CONFIGURABLE_DIALOGS,
				
				ConfigKey.DIALOGS_VIEW,
				ConfigKey.WIZARDS_VIEW, 
				ConfigKey.DIALOG_TITLE_MAPPINGS, 
				ConfigKey.MESSAGE_MAPPINGS,
				ConfigKey.ENTITY_LABEL_MAPPINGS,
				ConfigKey.ALERTS_CONFIG,
				ConfigKey.ENTITY_DESCRIPTION_MAPPINGS,
				ConfigKey.NOTES_CONFIG,
				ConfigKey.IMPORTERS,
				ConfigKey.EXPORTERS};

		/**
		 * Used by the constants that need no loader; the descriptor gets a null loader.
		 */
		ConfigFileType(String name, Class<? extends IInitializable> resourceClass, ConfigKind configType) {
			this(name, resourceClass, configType, null);
		}

		ConfigFileType(String name, Class<? extends IInitializable> resourceClass, ConfigKind configType,
				ConfigLoader loader) {
			descriptor = new ConfigDescriptorImpl(name, resourceClass, configType, loader);
		}

		@Override
		public ConfigDescriptor getDescriptor() {
			return descriptor;
		}
	}
	
	/**
	 * Each constant pairs a properties file name, given without its ".properties" suffix, with the
	 * MessageKey under which attach stores the loaded Properties.
	 */
	protected enum PropertiesType implements PropertiesDescriptor {
		
		/**
		 * Read by loadDeclaredFunctions, one declared function per key.
		 */
		DECLARED_FUNCTIONS("declared-functions", MessageKey.DECLARED_FUNCTIONS),
		MODEL_CHANGE_HANDLER_MAPPINGS("model-changehandler-mappings", MessageKey.MODEL_CHANGE_HANDLER_MAPPINGS),
		MODEL_VALUE_VALIDATOR_MAPPINGS("model-valuevalidator-mappings", MessageKey.MODEL_VALUE_VALIDATOR_MAPPINGS),
		MODEL_FUNCTION_NODE_MAPPINGS("model-functionnode-mappings", MessageKey.MODEL_FUNCTION_NODE_MAPPINGS),
		MODEL_VALUE_ROUNDER_MAPPINGS("model-valuerounder-mappings", MessageKey.MODEL_VALUE_ROUNDER_MAPPINGS),
		RULES_POST_DISPLAY_HANDLER_MAPPINGS("rules-postdisplayhandler-mappings", MessageKey.RULES_POST_DISPLAY_HANDLER_MAPPINGS),
		WIZARD_CONTEXT_PROVIDER_MAPPINGS("wizard-contextprovider-mappings", MessageKey.WIZARD_CONTEXT_PROVIDER_MAPPINGS),
		WIZARD_MAPPINGS("wizard-mappings", MessageKey.WIZARD_MAPPINGS),
		VALUE_TRANSFORMER_MAPPINGS("value-transformer-mappings", MessageKey.VALUE_TRANSFORMER_MAPPINGS),
		DIALOGS_CONFIGURATION_RESOLVER_MAPPINGS("dialogs-configresolver-mappings", MessageKey.DIALOGS_CONFIGURATION_RESOLVER_MAPPINGS),
		FIELD_RESOLVER_MAPPINGS("field-resolver-mappings", MessageKey.FIELD_RESOLVER_MAPPINGS),

		/**
		 * Read by getVersionProperty.
		 */
		VERSION_PROPERTIES("version", MessageKey.VERSION_PROPERTIES),
		
		IMPORTEXPORT_ADAPTER_MAPPINGS("importexport-adapter-mappings",MessageKey.IMPORTEXPORT_ADAPTER_MAPPINGS),
		IMPORTEXPORT_XPATH_EXPORTER_MAPPINGS("importexport-xpath-exporter-mappings",MessageKey.IMPORTEXPORT_XPATH_EXPORTER_MAPPINGS),
		IMPORTEXPORT_XPATH_IMPORTER_MAPPINGS("importexport-xpath-importer-mappings",MessageKey.IMPORTEXPORT_XPATH_IMPORTER_MAPPINGS),
		IMPORTEXPORT_LOCAL_IMPORTER_MAPPINGS("importexport-local-importer-mappings",MessageKey.IMPORTEXPORT_LOCAL_IMPORTER_MAPPINGS);
		
		private String path;
		private PropertiesKind kind;
		
		PropertiesType(String path, PropertiesKind kind) {
			this.path = path;
			this.kind = kind;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public PropertiesKind getType() {
			return kind;
		}		
	}

	/**
	 * Each path is a bundle base name that getResourceBundle prefixes with the config path, e.g.
	 * config path "config3/" and "messages" give "config3/messages".
	 */
	protected enum BundleType implements BundleDescriptor {
		
		DIALOG_TITLES("dialog-titles", BundleKey.DIALOG_TITLES),
		ENTITY_LABELS("entity-labels", BundleKey.ENTITY_LABELS),
		ENTITY_DESCRIPTIONS("entity-descriptions", BundleKey.ENTITY_DESCRIPTIONS),
		ENUM_TITLES("enum-titles", BundleKey.ENUM_TITLES),
		MESSAGES("messages", BundleKey.MESSAGES),
		TOOLTIPS("tooltips", BundleKey.TOOLTIPS),
		HELP_TARGETS("help", BundleKey.HELP_TARGETS),
				
		/**
		 * Read by getVersionNlsMessage.
		 */
		VERSION_NLS_PROPERTIES("version-nls", BundleKey.VERSION_NLS_PROPERTIES);

		private String path;
		private BundleKind kind;


		BundleType(String path, BundleKind kind) {
			this.path = path;
			this.kind = kind;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public BundleKind getType() {
			return kind;
		}
		
	}
	
	private String version;
	private String resourcePath;
	private String configPath;
	/**
	 * The three descriptor maps are filled in the constructor; a later registration for the same
	 * kind replaces the earlier one.
	 */
	private Map<ConfigKind,ConfigDescriptor> configTypeResources = new HashMap<ConfigKind,ConfigDescriptor>();
	private Map<PropertiesKind,PropertiesDescriptor> propertiesTypeDescriptors = new HashMap<PropertiesKind,PropertiesDescriptor>();
	private Map<BundleKind,BundleDescriptor> bundleTypeDescriptors = new HashMap<BundleKind,BundleDescriptor>();
	/**
	 * Holds only configurations that loaded to non-null values, so getConfiguration returns null
	 * for any kind that is missing or failed.
	 */
	private Map<ConfigKind, Configuration> configurations = new HashMap<ConfigKind, Configuration>();
	/**
	 * Holds only properties files that could be read.
	 */
	private Map<PropertiesKind, Properties> properties = new HashMap<PropertiesKind, Properties>();

	/**
	 * Null until attach runs.
	 */
	private Registry dbRegistry;
	/**
	 * Null until attach; getExpressionContext returns it, so the parser provider is only available
	 * after attach.
	 */
	private DeclaredFunctions declaredFunctions;

	/**
	 * Importer maps keyed by importer id; an id whose map failed to load is removed.
	 */
	private Map<String,ImportMap> importers;
	/**
	 * Created on first use by getModelByPath; it caches source models by resource path for
	 * model-based import maps.
	 */
	private Map<String,ModelConfiguration> models;
	
	/**
	 * Exporter maps keyed by exporter id; a failed load is stored as a null value.
	 */
	private Map<String,ExportMap> exporters;
	/**
	 * Set to a new ExportMapping at the end of attach.
	 */
	private ExportMapping exportMapping;
	
	/**
	 * The register and init calls below are overridable methods, so an override in a subclass runs
	 * before that subclass's own field initializers.
	 */
	protected AbstractVersion(String version) {
		this.version = version;
		// This call registers the properties and bundle descriptors, and
		// the next call registers the XML config file descriptors. Both maps must be filled before
		// attach looks descriptors up.
		registerPropertiesAndBundleTypes();
		registerConfigFileTypes();
		initConfigPath();
		initResourcePath();
		// Created here so that attach and the lookup methods find empty maps rather than null.
		this.importers = new HashMap<String,ImportMap>();
		this.exporters = new HashMap<String,ExportMap>();		
	}

	@Override
	public String getVersion() {
		return version;
	}

	/**
	 * Both the config path and the resource path are built from this prefix.
	 */
	protected String getConfigPrefix() {
		return "config";
	}
	
	@Override
	public String getConfigPath() {
		return configPath;
	}
	
	/**
	 * Ensures a trailing slash so bundle names and DB_ROOT can be appended directly, e.g.
	 * "config3" becomes "config3/".
	 */
	protected void setConfigPath(String configPath) {
		this.configPath = StringUtils.ensureSuffix(configPath, '/');
	}

	/**
	 * The prefix and version are joined with no separator, e.g. "config" and "3" give "config3/".
	 */
	public void initConfigPath() {
		setConfigPath(getConfigPrefix()+getVersion());
	}

	/**
	 * The leading slash makes Class.getResourceAsStream and ResourceLoader resolve from the
	 * classpath root rather than from this class's package.
	 */
	protected String getResourcePrefix() {
		return "/"+getConfigPrefix();
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = StringUtils.ensureSuffix(resourcePath, '/');
	}

	/**
	 * With prefix "config" and version "3" the resource path is "/config3/".
	 */
	public void initResourcePath() {
		setResourcePath(getResourcePrefix() + getVersion());
	}
	
	/**
	 * Formatting "/config3/" with DB_ROOT gives "/config3//db", and the regex collapses repeated
	 * slashes to "/config3/db".
	 */
	@Override
	public String getDbPath() {
		return String.format("/%s/%s",getConfigPath(),DB_ROOT).replaceAll("/+", "/");
	}

	@Override
	public Registry getDbRegistry() {
		return dbRegistry;
	}

	/**
	 * A null listener means no progress reporting; each message is tagged with this version.
	 */
	protected void report(ProgressListener listener, String message) {
		if (listener != null) {
			listener.report(version, message);
		}
	}

	
	/**
	 * Files each descriptor under its own config type, so getConfigFileTypes decides which files a
	 * subclass knows about.
	 */
	protected void registerConfigFileTypes() {
		ConfigFile[] configFiles = getConfigFileTypes();
		for (ConfigFile configFile : configFiles) {
			ConfigDescriptor cd = configFile.getDescriptor();
			registerConfigType(cd.getConfigType(), cd);
		}
	}

	/**
	 * Properties and bundle descriptors are filed under their own kinds, which attach and
	 * getBundleMessage later look up.
	 */
	protected void registerPropertiesAndBundleTypes() {
		PropertiesDescriptor[] constantTypes = getPropertiesTypes();
		for (PropertiesDescriptor descriptor : constantTypes) {
			registerPropertiesType(descriptor.getType(),descriptor);
		}
		BundleDescriptor[] bundleTypes = getBundleTypes();
		for (BundleDescriptor descriptor : bundleTypes) {
			registerBundleType(descriptor.getType(),descriptor);
		}
	}

	/**
	 * Subclasses can override these three to supply their own descriptor sets; the constructor
	 * reads them during registration.
	 */
	protected ConfigFile[] getConfigFileTypes() {
		return ConfigFileType.values();
	}
	
	protected PropertiesDescriptor[] getPropertiesTypes() {
		return PropertiesType.values();
	}

	protected BundleDescriptor[] getBundleTypes() {
		return BundleType.values();
	}

	protected void registerConfigType(ConfigKind configType, ConfigDescriptor descriptor) {
		configTypeResources.put(configType, descriptor);
	}

	protected void registerPropertiesType(PropertiesKind propertiesType, PropertiesDescriptor descriptor) {
		propertiesTypeDescriptors.put(propertiesType, descriptor);
	}
	
	protected void registerBundleType(BundleKind bundleType, BundleDescriptor descriptor) {
		bundleTypeDescriptors.put(bundleType, descriptor);
	}	
	
	/**
	 * Returns null for a kind that was never registered.
	 */
	public ConfigDescriptor getConfigTypeDescriptor(ConfigKind configType) {
		return configTypeResources.get(configType);
	}

	public PropertiesDescriptor getPropertiesTypeDescriptor(PropertiesKind propertyType) {
		return propertiesTypeDescriptors.get(propertyType);
	}
	
	public BundleDescriptor getBundleTypeDescriptor(BundleKind bundleType) {
		return bundleTypeDescriptors.get(bundleType);
	}	
	
	/**
	 * An unregistered kind makes the descriptor null; the resulting NullPointerException is logged
	 * and null is returned.
	 */
	@Override
	public String getConfigResourceName(ConfigKind configType) {
		try {
			ConfigDescriptor descriptor = getConfigTypeDescriptor(configType);
			return descriptor.getResourceName();
		} catch (NullPointerException x) {
			getLogger().error("#getConfigResourceName - configType: {}",configType, x);
			return null;
		}
	}

	/**
	 * Only kinds that are constants of MessageKey, BundleKey or ConfigKey get the default version;
	 * anything else gets null.
	 */
	@Override
	public String getDefaultVersionFor(ConfigKind configType) {
		if (isKnownKey(configType)) {
			return getDefaultVersion();
		}
		return null;
	}

	protected ConfigKind[] getConfigurationTypes() {
		return ConfigFileType.CONFIGURATION_TYPES;
	}

	protected ConfigKind[] getDependencyConfigurationTypes() {
		return ConfigFileType.DEPENDENCY_CONFIGURATION_TYPES;
	}

	/**
	 * The kind is checked against MessageKey when it is a PropertiesKind, against BundleKey when
	 * it is a BundleKind, and against ConfigKey otherwise; the first matching interface decides.
	 */
	public static boolean isKnownKey(ConfigKind configType) {
		if (configType instanceof PropertiesKind) {
			return DataUtils.arrayContains(MessageKey.values(), configType);
		}
		if (configType instanceof BundleKind) {
			return DataUtils.arrayContains(BundleKey.values(), configType);
		}		
		return DataUtils.arrayContains(ConfigKey.values(), configType);
	}

	@Override
	public void attach(ProgressListener listener) {
		report(listener, "DB registry");
		// The registry is created from this version before any resource is loaded.
		dbRegistry = new DefaultRegistry(this);

		report(listener, "properties");
		// Iterates the MessageKey values rather than the registered descriptors, so a kind with no
		// descriptor is only logged at info level and a file that fails to load is simply not
		// stored.
		for (PropertiesKind  propertyKey : getPropertiesTypeValues()) {
			PropertiesDescriptor descriptor = getPropertiesTypeDescriptor(propertyKey);
			if (descriptor != null) {
				report(listener, propertyKey.getName());
				// E.g. "declared-functions" becomes "declared-functions.properties", read from
				// "/config3/declared-functions.properties".
				Properties properties = loadPropertiesResource(StringUtils.ensureSuffixIgnoreCase(descriptor.getPath(), ".properties"));
				if (properties != null) {
					this.properties.put(propertyKey, properties);
				}
			} else {
				getLogger().info("No resource descriptor found for properties type {}",propertyKey);
			}
		}
		
		report(listener, "expression");
		// Must follow the properties loop because it reads the DECLARED_FUNCTIONS properties
		// loaded there.
		loadDeclaredFunctions();

		for (ConfigKind configType : getConfigurationTypes()) {
			// The resource path is passed explicitly, so every configuration is read from this
			// version's folder; null results are not stored.
			Configuration configuration = loadConfiguration(listener, configType, getResourcePath());
			if (configuration != null) {
				this.configurations.put(configType, configuration);
			}
		}
		// A version whose model cannot be read cannot be loaded: ProfileRegistry and
		// SupportedVersions catch this and leave the version unregistered.
		if (getModel() == null) {
			throw new MissingResourceException("No model for version " + version + " at " + getResourcePath()
					+ getConfigResourceName(ConfigKey.MODEL), ModelConfiguration.class.getName(), getVersion());
		}

		report(listener, "export rules");
		// Export and import rules come after the configuration loop because they read the
		// EXPORTERS and IMPORTERS configurations.
		loadExportRules();

		report(listener, "import rules");
		loadImportRules();
		
		this.exportMapping = new ExportMapping(); 
	}

	protected ImportersConfig getImportersConfig() {
		return (ImportersConfig) getConfiguration(ConfigKey.IMPORTERS);
	}

	/**
	 * Without an importers configuration no import maps are loaded and getImporter returns null
	 * for any id.
	 */
	protected void loadImportRules() {
		ImportersConfig importConfig = getImportersConfig();
		if (importConfig != null) {
			for (ImporterConfig importerConfig : importConfig.getImporterConfigs()) {				
				loadImporter(importerConfig);
			}
		}
	}

	protected void loadImporter(ImporterConfig importerConfig) {				
		// The rules path is resolved against the resource path, and the label names the importer
		// id for error messages.
		ImportMap importMap = loadNamedResource(importerConfig.getRulesPath(), ImportMap.class, importerConfig.getImportMapPackage(), "import map '" + importerConfig.getId() + "'" ,null);
		if (importMap != null) {
			// The extension nodes and encryption flag are copied onto the map before initialize
			// runs on it.
			importMap.setImportableExtensionNodes(importerConfig.getImportableExtensionNodes());
			importMap.setImportFileEncrypted(importerConfig.isImportFileEncrypted());
			importerConfig.initialize(importMap);
			this.importers.put(importerConfig.getId(),importMap);			
		} else {
			// Drops any map stored under the same id earlier, e.g. when two importer entries share
			// an id and the second fails, the id ends up with no map.
			this.importers.remove(importerConfig.getId());
		}
	
	}
	
	protected ExportersConfig getExportersConfig() {
		return (ExportersConfig) getConfiguration(ConfigKey.EXPORTERS);
	}
	
	protected void loadExportRules() {
		ExportersConfig exportConfig = getExportersConfig();
		if (exportConfig != null) {
			for (ExporterConfig exporterConfig : exportConfig.getExporterConfigs()) {
				loadExporter(exporterConfig);
			}
		}
	}
	
	/**
	 * Unlike loadImporter, a failed load is stored as null, so getExporter returns null both for
	 * unknown ids and for failed maps.
	 */
	protected void loadExporter(ExporterConfig exporterConfig) {		
		ExportMap exportMap = loadNamedResource(exporterConfig.getRulesPath(), ExportMap.class, exporterConfig.getExportMapPackage(), "export map '" + exporterConfig.getId() + "'" ,null);
		this.exporters.put(exporterConfig.getId(),exportMap);
	}
	
	@Override
	public ImportMap getImporter(String importMapId) {
		return this.importers.get(importMapId);
	}
	
	@Override
	public ExportMap getExporter(String exportMapId) {
		return this.exporters.get(exportMapId);
	}
	
	@Override
	public ExportMapping getExportMapping() {
		return this.exportMapping;
	}	
	
	/**
	 * A null resource path falls back to this version's resource path; the read object is turned
	 * into a Configuration by the descriptor, and a NullPointerException or ClassCastException
	 * raised there is logged and gives null.
	 */
	@Override
	public <T extends Configuration> T loadConfiguration(ProgressListener listener, ConfigKind configType, String configurationResourcePath) {
		
		ConfigDescriptor descriptor = getConfigTypeDescriptor(configType);
		
		report(listener, getConfigTypeDescriptor(configType).getLabel());

		IInitializable xmlConfig = loadPrefixedResource(configurationResourcePath == null ? getResourcePath() : configurationResourcePath, descriptor.getResourceName(), descriptor.getResourceClass(), descriptor
				.getPackageName(), descriptor.getLabel(), descriptor.getDetail());
		
		try {
			return (T) descriptor.create(xmlConfig, this);
		} catch (NullPointerException x) {
			getLogger().error("#loadConfiguration - configType:{}",configType,x);
		} catch (ClassCastException x) {
			getLogger().error("#loadConfiguration - configType:{}",configType,x);
		}
		return null;	}
	
	/**
	 * All the overloads below end in ResourceLoader.load with the path and resource name joined,
	 * e.g. "/config3/" + "model.xml"; this one passes no package name.
	 */
	protected <T extends IInitializable> T loadResource(String resourceName, Class<T> resourceClass, String label,
			String detail) {
		return loadNamedResource(resourceName, resourceClass, null, label, detail);
	}

	/**
	 * Resolves the name against this version's resource path.
	 */
	protected <T extends IInitializable> T loadNamedResource(String resourceName, Class<T> resourceClass, String resourcePackageName,
			String label, String detail) {
		return loadResource(resourceName, resourceClass, resourcePackageName, label, detail, getResourcePath());
	}

	/**
	 * Resolves the name against a caller-given prefix, which loadConfiguration uses for its
	 * optional resource path.
	 */
	protected <T extends IInitializable> T loadPrefixedResource(String resourcePrefix, String resourceName, Class<T> resourceClass, String resourcePackageName,
			String label, String detail) {
		return loadResource(resourceName, resourceClass, resourcePackageName, label, detail, resourcePrefix);
	}
	
	protected <T extends IInitializable> T loadResource(String resourceName, Class<T> resourceClass, String resourcePackageName,
			String label, String detail, String path) {
		return ResourceLoader.load(this, path + resourceName, resourceClass, resourcePackageName, getVersion(), label, detail);
	}

	/**
	 * Must run after attach: each loaded configuration, in dependency order, resolves its
	 * references with this version and the declared functions, then the export maps and the import
	 * maps do the same.
	 */
	@Override
	public void buildDependencies() {
		ParserProvider parserProvider = getExpressionContext();
		ConfigKind[] configurationTypes = getDependencyConfigurationTypes();
		for (ConfigKind configType : configurationTypes) {
			Configuration configuration = getConfiguration(configType);
			if (configuration != null) {
				configuration.buildDependencies(this, parserProvider);
			}
		}
		buildExportDependencies();
		buildImportDependencies();
	}

	/**
	 * Source models are read with the MODEL descriptor's class and package but not through its
	 * loader, so setVersionDescriptor is not called on them; a failed load stores null, which the
	 * next call treats as a miss and retries.
	 */
	protected ModelConfiguration getModelByPath(String sourceModelPath) {
		ModelConfiguration model = null;
		if (this.models == null) {
			this.models = new HashMap<String,ModelConfiguration>();
		}
		else {
			model = this.models.get(sourceModelPath);
		}
		if (model == null) {
			ConfigDescriptor descriptor = getConfigTypeDescriptor(ConfigKey.MODEL);
			// The label adds the path, e.g. the model label followed by " models/source.xml", so
			// errors name the model that failed.
			model = (ModelConfiguration) loadNamedResource(sourceModelPath, descriptor.getResourceClass(), descriptor.getPackageName(), descriptor.getLabel()+ " " + sourceModelPath, descriptor.getDetail());
			this.models.put(sourceModelPath, model);
		}
		return model;
	}
	
	/**
	 * Null entries from failed exporter loads are skipped.
	 */
	protected void buildExportDependencies() {
		for (ExportMap exportMap : this.exporters.values()) {
			if (exportMap != null) {
				exportMap.buildDependencies(this,getExpressionContext());
			}
		}		
	}
	
	/**
	 * For each loaded import map the extension nodes are built first against the target model,
	 * then the map itself: expression maps need only the target model, model maps also need their
	 * source model, and any other map type is logged.
	 */
	protected void buildImportDependencies() {
		ModelConfiguration model = getModel();
		ParserProvider parserProvider = getExpressionContext();
		for (ImportMap importMap : this.importers.values()) {
			if (importMap != null) {
				for (ImportableExtensionNode extensionNode : importMap.getImportableExtensionNodes()) {
					extensionNode.buildDependencies(model, parserProvider.getParser());					
				}
			
				if (importMap instanceof ExpressionImportMap) {
					((ExpressionImportMap) importMap).buildDependencies(model, parserProvider);
				}
				else if (importMap instanceof ModelImportMap) {
					ModelImportMap modelImportMap = (ModelImportMap) importMap;
					ModelConfiguration sourceModel = getModelByPath(modelImportMap.getSourceModelPath()); 
					if (sourceModel != null) {
						modelImportMap.buildDependencies(sourceModel,model,parserProvider);
					} else {
						getLogger().error("Cannot find source model:{}", modelImportMap.getSourceModelPath());
					}
					
				} else {
					getLogger().error("Unrecognized import map class:{}", importMap.getClass().getName());
				}
			}
		}		
	}

	/**
	 * Returns null for any kind that was not loaded; the cast to T is unchecked.
	 */
	@Override
	public <T extends Configuration> T getConfiguration(ConfigKind configType) {
		try {
			return (T) configurations.get(configType);			
		} catch (NullPointerException x) {
			getLogger().error("#getConfiguration - type:{}",configType,x);
		} catch (ClassCastException x) {
			getLogger().error("#getConfiguration - type:{}",configType,x);
		}			
		return null;
	}

	/**
	 * Drives which properties files attach tries to load.
	 */
	@Override
	public PropertiesKind[] getPropertiesTypeValues() {
		return MessageKey.values();
	}

	@Override
	public BundleKind[] getBundleTypeValues() {
		return BundleKey.values();
	}
	
	@Override
	public Properties getProperties(PropertiesKind propertyType) {
		return properties.get(propertyType);
	}

	/**
	 * Returns null both for an unregistered kind and for a bundle that cannot be found.
	 */
	@Override
	public ResourceBundle getBundle(BundleKind bundleType, Locale locale) {
		BundleDescriptor descriptor = bundleTypeDescriptors.get(bundleType);
		if (descriptor == null) return null;
		return getResourceBundle(descriptor.getPath(),locale);
	}
	
	@Override
	public String getProperty(PropertiesKind propertyType, String key) {
		Properties properties = this.properties.get(propertyType);
		if (properties != null) {
			return properties.getProperty(key);
		}
		return null;
	}

	/**
	 * Returns the first non-null value in key order, skipping null keys; e.g. keys "a" then "b"
	 * with only "b" defined give the value of "b".
	 */
	public String getFirstProperty(PropertiesKind propertyType, Iterable<String> keys) {
		if (keys != null) {
			Properties properties = this.properties.get(propertyType);
			if (properties != null) {
				for (String key : keys) {
					if (key != null) {
						String value = properties.getProperty(key);
						if (value != null) return value;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Missing keys here are not null-tolerant, so after the fallback lookup
	 * formatBundleMessageFull returns "!key!".
	 */
	@Override
	public String getMessage(BundleKind bundleType, String key, Locale locale) {
		return formatBundleMessage(locale,bundleType,key,(Object[]) null);
	}

	@Override
	public String getMessage(BundleKind bundleType, String key, Locale locale, boolean nullIfMissing) {
		return formatBundleMessage(locale,bundleType,key,nullIfMissing,(Object[]) null);
	}


	/**
	 * Each key is looked up with nullIfMissing true so a miss moves on to the next key; a fallback
	 * message counts as a hit and stops the loop.
	 */
	public String getFirstMessage(BundleKind bundleType, Iterable<String> keys, Locale locale) {
		if (keys != null) {
			for (String key : keys) {
				if (key != null) {
					String message = getMessage(bundleType, key, locale, true);
					if (message != null) return message;
				}
			}
		}
		return null;
	}

	
	/**
	 * When the resource does not exist getResourceAsStream yields null and Properties.load fails;
	 * that and any other Throwable is logged as possibly optional and null is returned.
	 */
	protected Properties loadPropertiesResource(String key) {		
		String resourceName = getResourcePath() + key;
		InputStream stream = null;
		try {
			stream = this.getClass().getResourceAsStream(resourceName);
			Properties properties = new Properties();
			properties.load(stream);
			return properties;
		} catch (Throwable t) {
			getLogger().warn("Resource not found, may be optional! - Enable debug to see full exception ({}):{}", key, resourceName);
			getLogger().debug("Resource not found, may be optional! ({}):{}", key, resourceName, t);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					getLogger().error("Failed to close stream:{}",stream,e);
				}
			}
		}
		return null;
	}

	/**
	 * A new DeclaredFunctions is created even when no declared-functions file exists, so after
	 * attach the parser provider is not null; each property name is registered with its value as
	 * the function text.
	 */
	private void loadDeclaredFunctions() {
		declaredFunctions = new DeclaredFunctions();
		Properties properties = getProperties(MessageKey.DECLARED_FUNCTIONS);
		if (properties != null) {
			for (Object key : properties.keySet()) {
				declaredFunctions.register(key.toString(), (String) properties.get(key));
			}
		}
	}

	@Override
	public boolean hasValidator() {
		return getConfiguration(ConfigKey.VALIDATOR) != null;
	}

	public MainFieldLocationsMap getMainFieldLocationsMap() {
		return (MainFieldLocationsMap) getConfiguration(ConfigKey.MAIN_FIELD_LOCATIONS_MAP);
	}

	@Override
	public FieldLocationsMap getFieldLocationsMap() {
		return (FieldLocationsMap) getConfiguration(ConfigKey.FIELD_LOCATIONS_MAP);
	}
	

	@Override
	public FieldLocationsMapBase getFieldLocationsMapBase() {
		return getFieldLocationsMap();
	}
	
	public ManualFieldLocationsMap getManualFieldLocationsMap() {
		return (ManualFieldLocationsMap) getConfiguration(ConfigKey.MANUAL_FIELD_LOCATIONS_MAP);
	}

	/**
	 * Without the dialogs view configuration the error names the expected resource and null is
	 * returned.
	 */
	@Override
	public DialogWizardViewConfig getDialogWizardViewConfig(String dialogId, String wizardId) {
		DialogsViewConfig dialogsViewConfig = (DialogsViewConfig) getConfiguration(ConfigKey.DIALOGS_VIEW);
		if (dialogsViewConfig == null) {
			getLogger().error("Error looking for view config of dialog '{}' in resource '{}/{}': resource not found",
					dialogId, getResourcePath(), getConfigResourceName(ConfigKey.DIALOGS_VIEW));
			return null;
		}
		return dialogsViewConfig.getDialogViewConfig(dialogId, wizardId);
	}

	@Override
	public EnumerationRegistry getEnumerations() {
		return (EnumerationRegistry) getConfiguration(ConfigKey.ENUMERATIONS);
	}

	
	@Override
	public MappingsNode getEnumerationMappings() {
		return (MappingsNode) getConfiguration(ConfigKey.ENUMERATION_MAPPINGS);
	}

	/**
	 * Logs the expected resource and returns null when the enumeration mappings are missing;
	 * otherwise the lookup is left to the mappings node.
	 */
	@Override
	public MappingNode getEnumerationMapping(String id) {
		MappingsNode mappings = getEnumerationMappings();
		if (mappings == null) {
			getLogger().error("Error looking for mapping of enumeration '{}' in resource '{}/{}': resource not found",
					id, getResourcePath(), getConfigResourceName(ConfigKey.ENUMERATION_MAPPINGS));
			return null;
		}
		return mappings.getMapping(id);
	}
	/**
	 * The declared functions act as the parser provider passed to every buildDependencies call.
	 */
	@Override
	public ParserProvider getExpressionContext() {
		return declaredFunctions;
	}
	
	@Override
	public HelpTargets getHelpTargets() {
		return (HelpTargets) getConfiguration(ConfigKey.HELP_TARGETS);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public ActionRegistry<IModelAction> getModelActionRegistry() {
		return (ActionRegistry<IModelAction>) getConfiguration(ConfigKey.MODEL_ACTION_REGISTRY);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ActionRegistry<IViewActionDescriptor> getViewActionRegistry() {
		return (ActionRegistry<IViewActionDescriptor>) getConfiguration(ConfigKey.VIEW_ACTION_REGISTRY);
	}

	@Override
	public ModelConfiguration getModel() {
		return (ModelConfiguration) getConfiguration(ConfigKey.MODEL);
	}

	@Override
	public Validator getValidator() {
		return (Validator) getConfiguration(ConfigKey.VALIDATOR);
	}

	/**
	 * The note lookups below return null when the notes configuration was not loaded.
	 */
	@Override
	public Collection<String> getNoteModelIds() {
		NotesConfig cfg = getNotesConfig();
		if (cfg != null) return cfg.getNoteModelIds();
		return null;
	}
	
	@Override
	public List<NoteConfig> getNoteConfigs() {
		NotesConfig cfg = getNotesConfig();
		if (cfg != null) return cfg.getNoteConfigs();
		return null;
	}

	@Override
	public Note getNote(String noteId) {
		NotesConfig cfg = getNotesConfig();
		if (cfg != null) return cfg.getNote(noteId);
		return null;		
	}
	
	/**
	 * Uses a new NoteCollector on each call and reads nothing from this version.
	 */
	@Override
	public List<NoteItem> getNotes(ModelConfiguration model, Document ctx, Locale locale) {
		NoteCollector nc = new NoteCollector();
		return nc.collect(model, ctx, locale);
	}
	
	/**
	 * Text is rendered only when the manual locations map exists and defines a location for this
	 * note id, with dependency marking and table highlighting both on.
	 */
	@Override
	public String getNoteText(Document ctx, Context formContext, String noteId, Locale locale) {
		ManualFieldLocationsMap manualFieldLocationsMap = getManualFieldLocationsMap();
		if (manualFieldLocationsMap != null) {
			LocationRef locationRef = manualFieldLocationsMap.getNoteLocation(noteId);
			if (locationRef != null) {
				ManualLocationText manualLocationText = new ManualLocationText(this, ctx, formContext, noteId, locationRef, true, true, LocationPurpose.NOTES, locale);
				return manualLocationText.render();
			}
		}
		return null;
	}
	
	
	@Override
	public DialogNote getDialogNote(Document ctx, Context formContext, String noteId) throws ContextException {
		NotesConfig tgc = getNotesConfig();
		if (tgc != null) {
			return tgc.getDialogNote(ctx, formContext, noteId);			
		}
		return null;
		
	}
	
	public NotesConfig getNotesConfig() {
		NotesConfig tgc = (NotesConfig) getConfiguration(ConfigKey.NOTES_CONFIG);
		return tgc;
	}
	
	/**
	 * Without a configurable dialogs configuration the call is logged with its model and contexts
	 * and returns null.
	 */
	@Override
	public ConfigurableDialog getConfigurableDialog(ModelConfiguration model,Document ctx, Context formContext, String dialogConfigurationId, Map<String,String> parameters) {
		
		ConfigurableDialogsConfig configurableDialogsConfig = getConfigurableDialogsConfig();
		
		if (configurableDialogsConfig != null) {
			return configurableDialogsConfig.getConfiguration(model, ctx, formContext, dialogConfigurationId,parameters);
		}
		else {
			getLogger().error("version {} does not define a {} configuration. Model [{}] base [{}] context [{}]", getVersion(),ConfigKey.CONFIGURABLE_DIALOGS.getName(),model,ctx,formContext);
			return null;
		}		
	}
	
	public ConfigurableDialogsConfig getConfigurableDialogsConfig() {
		ConfigurableDialogsConfig tgc =  (ConfigurableDialogsConfig) getConfiguration(ConfigKey.CONFIGURABLE_DIALOGS);		
		return tgc;
	}

	/**
	 * Returns null when the version properties file was not loaded or lacks the key.
	 */
	@Override
	public String getVersionProperty(String key) {
		Properties properties = getProperties(MessageKey.VERSION_PROPERTIES);
		if (properties == null) {
			return null;
		}
		try {
			return properties.getProperty(key);
		} catch (MissingResourceException x) {
			return null;
		}
	}

	/**
	 * Missing keys give null rather than an exception because throwMissing is false.
	 */
	@Override
	public String getVersionNlsMessage(String key, Locale locale) {
		return getBundleMessage(locale, BundleKey.VERSION_NLS_PROPERTIES, key, false);
	}
	
	/**
	 * Returns null for an unregistered bundle kind; otherwise throwMissing is passed on to
	 * getBundleString.
	 */
	protected String getBundleMessage(Locale locale, BundleKind bundleType, String key, boolean throwMissing) {
		BundleDescriptor bundleDescriptor = bundleTypeDescriptors.get(bundleType);
		if (bundleDescriptor != null) {
			return getBundleString(locale,bundleDescriptor.getPath(),key,throwMissing);	
		}
		return null;
	}
	
	/**
	 * The bundle base name is the config path plus the bundle path, e.g. "config3/messages"; a
	 * missing bundle gives null.
	 */
	protected ResourceBundle getResourceBundle(String bundleName, Locale locale) {
		try {
			return ResourceBundle.getBundle(getConfigPath() + bundleName,	locale);
		} catch (MissingResourceException x) { 
			return null;
		}
	}	
	
	/**
	 * A missing bundle gives null whatever throwMissing says; a missing key throws
	 * MissingResourceException from reportMissingResource when throwMissing is true and gives null
	 * otherwise.
	 */
	protected String getBundleString(Locale locale, String bundleName, String key, boolean throwMissing) {
		try {						
			ResourceBundle bundle = getResourceBundle(bundleName,locale);
			if (bundle == null) return null;
			return bundle.getString(key);
		} catch (Exception x) {
			if (throwMissing) {
				reportMissingResource(locale, bundleName, key, x);
			}
			else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Names the bundle by its registered path, or by the kind's name when no descriptor is
	 * registered.
	 */
	protected void reportMissing(Locale locale, BundleKind bundleType, String key, Exception x) throws MissingResourceException {
		BundleDescriptor bundleDescriptor = bundleTypeDescriptors.get(bundleType);
		String bundleName = bundleDescriptor != null ? bundleDescriptor.getPath() : bundleType.getName();
		reportMissingResource(locale, bundleName, key, x);
	}
	
	/**
	 * Logs the key, bundle, version and locale, then throws in every case.
	 */
	protected void reportMissingResource(Locale locale, String bundle, String key, Exception x)
			throws MissingResourceException {	
		
		String msg = String.format("Error looking for '%s' in resource '%s' of version %s for locale %s", key, bundle,
				version, locale);
		if (x != null) {
			getLogger().error(msg,x);			
		} else {
			getLogger().error(msg);
		}
		throw new MissingResourceException(msg, ModelConfiguration.class.getName(), getVersion());
	}

	@Override
	public String getLocationText(Document ctx, Context formContext, String formPageId,
				LocationType locationType, boolean markDependencies, LocationPurpose purpose, Locale locale)
			throws MissingResourceException {
		// Same as the overload below with table highlighting off.
		return getLocationText(ctx, formContext, formPageId, locationType, markDependencies,false, purpose, locale);
	}
	
	
	@Override
	public String getLocationText(Document ctx, Context formContext, String formPageId,
			LocationType locationType, boolean markDependencies, boolean highlightTable,
			LocationPurpose purpose, Locale locale)
		throws MissingResourceException {
		// A null location type is treated as a dialog location.
		if (locationType == null) {
			locationType = LocationType.DIALOG;
		}
		FieldLocationsMap fieldLocationsMap = getFieldLocationsMap();
		MainLocation mainLocation = null;
		if (fieldLocationsMap != null) {			
			mainLocation = fieldLocationsMap.getMainLocation(formPageId, locationType);
		}
		// Null when the field locations map is missing or has no main location for this page and
		// type.
		if (mainLocation == null) {
			return null;
		}		
		ManualLocationText manualText = new ManualLocationText(this, ctx, formContext, formPageId, mainLocation, markDependencies,highlightTable,purpose,locale);
		return manualText.render();
	}

	@Override
	public LocationTextConfig getLocationConfig(LocationType locationType, String formPageId, String fieldId, LocationPurpose purpose) {
		ManualFieldLocationsMap manualFieldLocationsMap = getManualFieldLocationsMap();
		if (manualFieldLocationsMap != null) {
			return manualFieldLocationsMap.getLocationConfig(locationType, formPageId, fieldId, purpose);
		}
		return null;
	}

	/**
	 * For a non-global context whose node sits in an entry model, the entry id attribute is
	 * removed to reach the enclosing context; on any error the context is returned unchanged.
	 */
	@Override
	public Context getParentContext(Context context, ModelNode modelNode) {
		if (!MapContext.GLOBAL.equals(context)) {
			try {
				ModelParent parent = modelNode.getParent();
				if (parent instanceof EntryModel) {
					return context.withoutAttribute(((EntryModel) parent).getId());
				}
			}
			catch (Exception e) {
				getLogger().error("#getParentContext: context {} node {}", context, modelNode, e);
			}
		}
		return context;
	}
	
	/**
	 * Only dialog locations have a title: the dialog title becomes the parameter of the
	 * "locationtitle.dialog" message; other types are logged and give null.
	 */
	@Override
	public String getLocationTitle(LocationRef location, Locale locale,Document ctx, Context formContext) {
		if (location.getType() == LocationType.DIALOG) {
			String dialogTitle = getDialogTitle(location.getDialogId(), locale,ctx,formContext);
			return getMessageText(locale, LocationTitleType.DIALOG.getKey(), dialogTitle);
		}
		else {
			getLogger().error("{} is not a valid location type for location {} and locale {}", location.getType(), location, locale);
			return null;
		}
	}

	protected Message getDialogTitleMessage(String dialogId) {
		return getMessageMappingEntry(ConfigKey.DIALOG_TITLE_MAPPINGS, dialogId);
	}
	
	/**
	 * With a mapping, STATIC parameters come from the messages bundle and DYNAMIC ones are
	 * evaluated against the document and context, then the mapping's text key is formatted;
	 * without one the dialog id is the key. Any error in the mapped path is logged and leaves the
	 * title null.
	 */
	@Override 
	public String getDialogTitle (String dialogId, Locale locale,Document ctx,Context formContext)  throws MissingResourceException {
		Message dialogTitleMessage = getDialogTitleMessage(dialogId);
		String formattedTitle = null;
		Object[] params = null;		
		
		if (dialogTitleMessage != null) {
			
			try  {
				List<TextParamType> textParams = dialogTitleMessage.getTextParams();				
				if (DataUtils.sizeOf(textParams) > 0) {

					params = new Object[textParams.size()];
					for (int ii = 0; ii < params.length; ii++) {
						TextParamType param = textParams.get(ii);
						if (param.getType() == ParamType.STATIC) {							
							params[ii] = getMessage(param.getValue(), locale);
						}
						else if (param.getType() == ParamType.DYNAMIC) {
							params[ii] = dialogTitleMessage.evalTextParam(param, ctx, formContext);
						}						
					}
				}
				formattedTitle = formatBundleMessage(locale, BundleKey.DIALOG_TITLES, dialogTitleMessage.getTextKey(), params);
				
			}
			catch (Exception e)  {
				getLogger().error("Error getting title for dialog {} and locale {}", dialogId, locale, e);
			}										
		}
		else {
			formattedTitle = formatBundleMessage(locale, BundleKey.DIALOG_TITLES, dialogId);
		}		
		// When the DIALOG_IDS flag is on the id is appended, e.g. "Income (D1)".
		return ToStringFormatter.isEnabled(ToStringFormatter.Flag.DIALOG_IDS) ? String.format("%s (%s)", formattedTitle, dialogId) : formattedTitle;
	
	}

	@Override
	public String getDialogShortTitle (String dialogId, Locale locale) throws MissingResourceException {
		String key = String.format(DIALOG_SHORT_TITLE_KEY_FORMAT, dialogId);
		// nullIfMissing is true, so a missing short title gives null or a fallback message instead
		// of "!key!".
		return getMessage(BundleKey.DIALOG_TITLES, key, locale, true);
	}
	
	/**
	 * The current state is found in the state list by identity; e.g. the third of five states
	 * formats "wizard.dialogTitle" with the title, 3 and 5, while a state not in the list gives
	 * the plain title.
	 */
	@Override
	public String getWizardTitle(Locale locale, Document document, Context context, WizardDefinition wizardDefinition)
			throws MissingResourceException {
		
		WizardState state = wizardDefinition.getCurrentState(document, context);
		
		if (state == null) {
			return null;
		}
		String title = getDialogTitle(state.getDialogId(), locale, document, context);
		List<WizardState> stateList = wizardDefinition.getCurrentStateList(document, context);
		int index = 0;
		for (WizardState stateInList : stateList) {
			if (stateInList == state) {
				 return getMessageText(locale, "wizard.dialogTitle", new Object[] {
						title,
						(index+1),
						stateList.size()
						});	
			}
			index++;
		}
		return title;
	}
	

	@Override
	public String getWizardStateTitle(Locale locale, String wizardId, String stateId,String dialogId, Document document, Context context)
			throws MissingResourceException {
		String key = String.format(WIZARD_STATE_DIALOG_TITLE_KEY_FORMAT, wizardId, stateId);
		// A missing state-specific title falls back to the dialog's own title.
		String title = getMessage(BundleKey.DIALOG_TITLES, key, locale, true);
		if (title == null) {
			title = getDialogTitle(dialogId, locale, document, context);
		}
		return title;
	}

	@Override
	public String getDialogTooltip(String dialogId, Locale locale, Document document, Context context)
			throws MissingResourceException {
		// A missing tooltip falls back to the dialog title.
		String key = String.format(DIALOG_TOOLTIP_TITLE_KEY_FORMAT, dialogId);
		String title = getMessage(BundleKey.DIALOG_TITLES, key, locale, true);
		if (title == null) {
			title = getDialogTitle(dialogId, locale, document, context);
		}
		return title;
	}
	
	
	/**
	 * Null when the wizards view configuration was not loaded.
	 */
	@Override
	public WizardViewConfig getWizardConfig(String wizardId) {
		WizardsViewConfig wizardsViewConfig = (WizardsViewConfig) getConfiguration(ConfigKey.WIZARDS_VIEW);
		if (wizardsViewConfig == null) {
			return null;
		}
		return wizardsViewConfig.getWizardConfig(wizardId);
	}

	
	@Override
	public String getAccessibleLabel(String modelId, Locale locale) {
		// Missing keys give null because throwMissing is false.
		return getBundleMessage(locale, BundleKey.ENTITY_LABELS, modelId + KEY_ACCESSIBLE_DESCRIPTION, false);
	}
	
	
	protected DynamicMessageMapping getEntityLabelMapping(String modelId) {
		return getDynamicMessageMapping(ConfigKey.ENTITY_LABEL_MAPPINGS, modelId);
	}

	@Override
	public String getEntityLabel(String modelId, Document ctx, Context formContext, Locale locale) {
		// Asks for the unbroken label by default, unlike getNodeLabel.
		return getEntityLabel(modelId, ctx, formContext, locale, true);
	}

	/**
	 * With a mapping, the unbroken key is tried null-tolerant and then the main key; a
	 * GroupException while evaluating parameters falls through to plain keys. The plain path tries
	 * "id.unbroken" and then "id" with throwMissing true, so a key missing from an existing bundle
	 * throws MissingResourceException.
	 */
	@Override
	public String getEntityLabel(String modelId, Document ctx, Context formContext, Locale locale, boolean unbroken) {

		if (modelId == null) return null;

		DynamicMessageMapping labelMapping = getEntityLabelMapping(modelId);
		
		if (labelMapping != null) {
			
			try { 	
				if (unbroken) {
					String unbrokenText = formatBundleMessageFull(locale, BundleKey.ENTITY_LABELS, labelMapping.getTextKey() + KEY_ENTITY_LABEL_UNBROKEN,true,true, labelMapping.getTextParams(ctx, formContext));
					if (unbrokenText != null) {
						return unbrokenText;
					}
				}
				return formatBundleMessage(locale,BundleKey.ENTITY_LABELS, labelMapping.getTextKey(),labelMapping.getTextParams(ctx, formContext));
			}			
			catch (GroupException e) {
				getLogger().error("Error getting label text for {} and locale {}", modelId, locale, e);
			}
		}		
		if (unbroken) {
			String unbrokenText = getBundleMessage(locale, BundleKey.ENTITY_LABELS, modelId  + KEY_ENTITY_LABEL_UNBROKEN,false);
			if (unbrokenText != null) {
				return unbrokenText;
			}
		}
		return getBundleMessage(locale, BundleKey.ENTITY_LABELS, modelId,true);
	}

	@Override
	public String getNodeLabel(ModelNode node, Document ctx, Context formContext, Locale locale) throws MissingResourceException {
		return getNodeLabel(node, ctx, formContext, locale, false);
	}
	
	/**
	 * A GroupException from the node falls back to getEntityLabel with the node id, which asks for
	 * the unbroken label whatever the unbroken argument was.
	 */
	@Override
	public String getNodeLabel(ModelNode node, Document ctx, Context formContext, Locale locale, boolean unbroken) throws MissingResourceException {

		String labelText = null;
				
			try { 
				labelText = node.getLabelText(this,ctx,formContext,locale, unbroken);
			} catch (GroupException e) {
				getLogger().error("Error getting label text for node {}. Context:[{}] - locale:[{}]", node != null ? node.getId() : null, formContext, locale, e);
				return getEntityLabel(node.getId(), ctx, formContext, locale);
			}
		return labelText;	
	}
	
	protected DynamicMessageMapping getEntityDescriptionMapping(String modelId) {
		return getDynamicMessageMapping(ConfigKey.ENTITY_DESCRIPTION_MAPPINGS, modelId);
	}

	/**
	 * Mirrors getEntityLabel without the unbroken variant; the final lookup throws
	 * MissingResourceException when the key is missing from an existing bundle.
	 */
	@Override
	public String getEntityDescription(String modelId, Document ctx, Context formContext, Locale locale) {

		if (modelId == null) return null;
		
		DynamicMessageMapping labelMapping = getEntityDescriptionMapping(modelId);
		if (labelMapping != null) {
			try { 	
				return formatBundleMessage(locale,BundleKey.ENTITY_DESCRIPTIONS, labelMapping.getTextKey(),labelMapping.getTextParams(ctx, formContext));
			}			
			catch (GroupException e) {
				getLogger().error("Error getting label text for modelId:{} and locale:{}", modelId, locale, e);
			}
		}		
		return getBundleMessage(locale, BundleKey.ENTITY_DESCRIPTIONS, modelId, true);
	}
	
	/**
	 * Falls back to the description of the node id when the node yields null text or a
	 * GroupException.
	 */
	@Override
	public String getNodeDescription(ModelNode node, Document ctx, Context formContext, Locale locale) throws MissingResourceException {
		String labelText = null;
			try { 
				labelText = node.getDescriptionText(this,ctx,formContext,locale);
			} catch (GroupException e) {
				getLogger().error("Error getting label text for nodeId:{} - context:{} and locale:{}", node != null ? node.getId() : null, formContext,locale, e);
			}

		if (labelText != null) {
			return labelText;
		}		
		return getEntityDescription(node.getId(), ctx, formContext, locale);
	}	

	@Override
	public String getDisabledTooltip(String modelId, Locale locale) {
		// Missing keys give null, e.g. "amount.disabledTooltip".
		return getBundleMessage(locale, BundleKey.ENTITY_LABELS, modelId + ".disabledTooltip", false);
	}
	
	@Override
	public String getEnumTitle(String enumId, String valueId, Locale locale)
			throws MissingResourceException {		
		// The key joins the enum and value ids, e.g. "yesno" and "Y" give "yesno.Y"; a key missing
		// from an existing bundle throws.
		return getBundleMessage(locale, BundleKey.ENUM_TITLES, enumId + "." + valueId, true);
	}

	/**
	 * Preset text wins; otherwise the node label becomes argument 0 ahead of the problem's own
	 * arguments, e.g. args "5" give label then "5", and the text is stored on the problem through
	 * setText.
	 */
	@Override
	public String getValidationProblemText(Document ctx, Context formContext, ModelNode node, ValidationProblem valProblem, Locale locale) {
		String msg = valProblem.getPresetText();
		
		if (msg != null) {
			return msg;
		}
		else {
			try {				
				String label = null;
				try {
					label = node.getLabelText(this,ctx,formContext,locale);
				} catch (GroupException e) {
					getLogger().error("#getValidationProblemText: context:{} - node:{} - valProblem:{} - locale:{}", formContext, node, valProblem, locale, e);
					label = getNodeLabel(node, ctx, formContext, locale);
				}
				// Line-break tags in the label are replaced by spaces so the label reads inline in
				// the message.
				if (label != null) label = StringUtils.replaceBrWithSpace(label);				
				Object[] args = valProblem.getArgs();
				Object[] finalArgs;
				if (args == null) {
					finalArgs = new Object[] { label };
				} else {
					finalArgs = new Object[args.length + 1];
					finalArgs[0] = label;
					for (int ii = 0; ii < args.length; ii++) {
						finalArgs[ii + 1] = args[ii];
					}
				}
				msg = getMessageText(locale, valProblem.getKey(), finalArgs);
			} catch (MissingResourceException e) {
				// A missing message key shows as the key between exclamation marks, e.g.
				// "!required!".
				msg = "!" + valProblem.getKey() + "!";
			}
			valProblem.setText(msg);
			return msg;
		}
	}

	/**
	 * When an alert id is set, its alert messages are rendered; a missing alert config or any
	 * render error is logged and leaves msg null, which falls back to the messages bundle keyed by
	 * the alert id with the exception's arguments.
	 */
	@Override
	public String getConstraintsErrorText(ConstraintsException constraintsException, Document ctx, Locale locale) {
		String msg = null;
		try {					
			if (constraintsException.hasAlert()) {
				AlertConfig alertConfig = getAlertConfig(constraintsException.getAlertId());
				try {
					msg = MessageRenderer.render(new MessageRenderContext(alertConfig.getMessages().iterator(), ctx, MapContext.GLOBAL, this, locale));
				}  catch (Throwable e1) {
					getLogger().error("#getConstraintsErrorText: {} - base:{} and locale:{}", constraintsException, ctx, locale, e1);
				}								 
			}
			if (msg == null) {
				msg = getMessageText(locale, constraintsException.getAlertId(), constraintsException.getArgs());
			}			
		}  catch (Throwable e) {
			getLogger().error("#getConstraintsErrorText: exception:{} - base:{} - locale:{}", constraintsException, ctx, locale, e);
		}		
		return msg;
	}	
	
	/**
	 * The three mapping lookups below return null when their configuration was not loaded; each
	 * casts to the mappings class that its configuration type is read into.
	 */
	protected StaticMessageMapping getStaticMessageMapping(ConfigKey configKey, String id) {
		StaticMessageMappings messageMappings = (StaticMessageMappings) getConfiguration(configKey);
		return messageMappings == null ? null : messageMappings.getMessageMapping(id);		
	}
	
	protected DynamicMessageMapping getDynamicMessageMapping(ConfigKey configKey, String id) {
		DynamicMessageMappings messageMappings = (DynamicMessageMappings) getConfiguration(configKey);
		return messageMappings == null ? null : messageMappings.getMessageMapping(id);		
	}
	
	protected Message getMessageMappingEntry(ConfigKey configKey, String id) {
		MessageMappings messageMappings = (MessageMappings) getConfiguration(configKey);
		return messageMappings == null ? null : messageMappings.getMessageMapping(id);		
	}
	
	
	@Override
	public DynamicMessageMapping getMessageMapping(String id) {
		return getDynamicMessageMapping(ConfigKey.MESSAGE_MAPPINGS, id);
	}

	/**
	 * Reads the tooltips bundle with throwMissing false, so missing tooltips give null.
	 */
	@Override
	public String getTooltip(Locale locale, String tooltipId) {
		try {
			return getBundleMessage(locale, BundleKey.TOOLTIPS, tooltipId, false);
		}
		catch (MissingResourceException x) {
			return null;
		}
	}

	/**
	 * Formats from the messages bundle; a missing key with no fallback ends as "!key!".
	 */
	@Override
	public String getMessageText(Locale locale, String key, Object... params) throws MissingResourceException {
		return formatBundleMessage(locale, BundleKey.MESSAGES, key, params);
	}

	@Override
	public String getMessageText(Locale locale, String key, boolean nullIfMissing, Object... params) throws MissingResourceException {
		return formatBundleMessage(locale, BundleKey.MESSAGES, key, nullIfMissing, params);
	}

	/**
	 * Not null-tolerant, with fallback lookup enabled.
	 */
	protected String formatBundleMessage(Locale locale,BundleKind bundleType, String key, Object... params)
			throws MissingResourceException {
		
		return formatBundleMessageFull(locale, bundleType, key,false, true, params);
	}		
	
	protected String formatBundleMessage(Locale locale,BundleKind bundleType, String key, boolean nullIfMissing, Object... params)
			throws MissingResourceException {
		
		return formatBundleMessageFull(locale, bundleType, key, nullIfMissing, true, params);
	}
	
	/**
	 * Messages-bundle lookup with no parameters; a missing key ends as "!key!".
	 */
	@Override
	public String getMessage(String key, Locale locale) throws MissingResourceException {
		return getMessageFull(key,false,true,locale);
	}
	
	@Override
	public String getMessage(String key, boolean nullIfMissing, Locale locale) throws MissingResourceException {
		return getMessageFull(key, nullIfMissing, true, locale);		
	}
	
	/**
	 * A mapping supplies the real text key and evaluated parameters; with no mapping, or when
	 * evaluation throws a GroupException, the key itself is looked up with no parameters.
	 */
	@Override
	public String getDynamicMessage(String key, Locale locale, Document ctx, Context formContext) throws MissingResourceException {		
		DynamicMessageMapping labelMapping = getMessageMapping(key);
		if (labelMapping != null) {
			try {
				return getMessageText(locale, labelMapping.getTextKey(), labelMapping.getTextParams(ctx, formContext));
			}
			catch (GroupException e) {
				getLogger().error("#getDynamicText: key:{} - locale:{} - base:{} - context:{}", key, locale, ctx, formContext, e);
			}
		}
		return getMessageText(locale, key);
	}
	
	protected String formatBundleMessageFull(Locale locale,BundleKind bundleType, String key, boolean nullIfMissing, boolean reportIfMissing, Object... params)
		throws MissingResourceException {
		try {
			String msg = getBundleMessage(locale, bundleType, key, false);
			
			if (msg != null) {			
				return StringUtils.formatMessage(locale,msg, params, true);			
			} else {
				if (reportIfMissing) {
					msg = FallbackMessages.getMessage(locale, key, true, params);
				}
				if (msg == null && !nullIfMissing) {
					// The MissingResourceException thrown here is caught by the catch below, so
					// the caller receives "!key!" rather than the exception.
					reportMissing(locale,bundleType,key,null);
				}
				return msg;
			}
		} catch (IllegalArgumentException e) {
			getLogger().error("Error formatting message for key:{} and locale:{}", key, locale, e);
		} catch (Exception e) {
			getLogger().error("Error getting message for key:{} and locale:{}", key, locale, e);
		}
		return "!" + key + "!";
	}
	
		
	/**
	 * reportIfMissing controls the fallback lookup; with it off a missing key skips
	 * FallbackMessages.
	 */
	protected String getMessageFull(String key, boolean nullIfMissing,boolean reportIfMissing, Locale locale) 
		throws MissingResourceException {
		
		return  formatBundleMessageFull(locale,BundleKey.MESSAGES,key,nullIfMissing,reportIfMissing,(Object[]) null);
	}

	/**
	 * No fallback lookup; nullIfMissing decides between null and "!key!".
	 */
	@Override
	public String getMessageFormatted(Locale locale, String key, boolean nullIfMissing, Object... params) {
		return formatBundleMessageFull(locale, BundleKey.MESSAGES, key, nullIfMissing, false, params);
	}

	@Override
	public String getMessageFormatted(Locale locale, String key, Object... params) {
		// No fallback and null-tolerant, so a missing key gives null.
		return formatBundleMessageFull(locale, BundleKey.MESSAGES, key, true, false, params);		
	}
	
	/**
	 * Logs the expected resource and returns null when the alerts configuration is missing.
	 */
	@Override
	public AlertConfig getAlertConfig(String alertId) {
		AlertsConfig alertsConfig = (AlertsConfig) getConfiguration(ConfigKey.ALERTS_CONFIG);
		if (alertsConfig == null) {
			getLogger().error("Error looking for alert config of alert '{}' in resource '{}/{}': resource not found",
					alertId, getResourcePath(), getConfigResourceName(ConfigKey.ALERTS_CONFIG));
			return null;
		}
		return alertsConfig.getAlertConfig(alertId);
	}
	

	/**
	 * Null when the alerts configuration was not loaded.
	 */
	@Override
	public ValidationConfig getValidationConfig() {
		AlertsConfig alertsConfig = (AlertsConfig) getConfiguration(ConfigKey.ALERTS_CONFIG);
		if (alertsConfig == null) {
			return null;
		}
		return alertsConfig.getValidationConfig();
	}	
	
	
	/**
	 * False when the map or the location is missing; otherwise the location decides for the given
	 * purpose.
	 */
	@Override
	public boolean hasLocationNodes(LocationKey locationKey, LocationPurpose purpose) {
		FieldLocationsMap fieldLocationsMap = getFieldLocationsMap();
		if (fieldLocationsMap != null) {
			FieldLocation fieldLocation = fieldLocationsMap.getLocation(locationKey);
			if (fieldLocation != null) {
				return fieldLocation.hasNodesForPurpose(purpose);
			}
		}
		return false;
	}
	

	@Override
	public Collection<ContextKey> getControlledValueReferences(ModelConfiguration model, Document base,
			Context defaultContext, LocationKey locationKey, boolean recursive, LocationPurpose purpose) {
		// Same as the overload below with no location context map and no field renaming.
		return getControlledValueReferences(model,base,defaultContext,locationKey,null, null,recursive,purpose);
	}


	/**
	 * Keys are gathered into a LinkedHashSet, so walk order is kept and duplicates reached through
	 * several paths appear once. A missing map, a missing location or any exception gives null; a
	 * found location with no nodes gives an empty set.
	 */
	@Override
	public Collection<ContextKey> getControlledValueReferences(ModelConfiguration model, Document base,
			Context defaultContext, LocationKey locationKey, Map<LocationKey,Context> locationContextMap,
			Map<String,String> returnFieldNames,
			boolean recursive, LocationPurpose purpose) {
		
		try {
			FieldLocationsMap fieldLocationsMap = getFieldLocationsMap();
			if (fieldLocationsMap != null) {
				LinkedHashSet<ContextKey> contextKeys = new LinkedHashSet<ContextKey>();				
				FieldLocation location = fieldLocationsMap.getLocation(locationKey);				
				if (location != null) {										
					collectReferences(contextKeys, location, model, base,defaultContext, locationContextMap, returnFieldNames, recursive, purpose);
					return contextKeys;
				}
				else {
					getLogger().error("Location:{} not found in:{}",locationKey,this.getConfigResourceName(ConfigKey.FIELD_LOCATIONS_MAP));
				}
			}
			else {
				getLogger().error("Resource not found:{}. Please generate the file", this.getConfigResourceName(ConfigKey.FIELD_LOCATIONS_MAP));
			}			
		} catch (Exception x) {
			getLogger().error("#getControlledValueReferences: Error - defaultContext:{} - location:{} - recursive:{} - purpose:{}", defaultContext, locationKey,recursive,purpose,x);
		}
		
		return null;
	}
	
	/**
	 * Component nodes are handled by type, and panels are followed whatever recursive says; dialog
	 * links are followed only when recursive is true and only for SimpleDialogNode links.
	 */
	protected void collectReferences(Collection<ContextKey> contextKeys, FieldLocation fieldLocation, ModelConfiguration model,Document base,
			Context defaultContext, Map<LocationKey,Context> locationContextMap, Map<String,String> returnFieldNames, boolean recursive, LocationPurpose purpose) {
				
		for (LocationNode locationNode : fieldLocation.getComponentNodes()) {
			if (locationNode instanceof SimpleModelNode) {
				collectSimpleModelNode((SimpleModelNode) locationNode, contextKeys, model, base, defaultContext, returnFieldNames,purpose);
			}
			else if (locationNode instanceof TableNode) {
				collectTableNode((TableNode) locationNode, contextKeys, model, base, defaultContext, returnFieldNames,purpose);
			}
			else if (locationNode instanceof PanelReferenceNode) {
				collectPanelReference((PanelReferenceNode) locationNode, contextKeys, fieldLocation, model, base, defaultContext, locationContextMap, returnFieldNames, recursive , purpose);
			}
			else {
				getLogger().error("#collectControlledValueReferences: unknown:{}:{}",LocationNode.class.getName(),locationNode.getClass().getName());
			}
		}
		if (recursive) {
			for (LocationLink link : fieldLocation.getLinks()) {
				if (link instanceof SimpleDialogNode) {
					collectSimpleDialogNode((SimpleDialogNode) link, contextKeys, fieldLocation, model, base, defaultContext, locationContextMap, returnFieldNames, recursive, purpose);				
				}
			}
		}
	}

	/**
	 * Nodes flagged to be ignored for the purpose are skipped; the id can be renamed through
	 * returnFieldNames, e.g. mapping "a" to "b" yields key "b", and the node's own value context
	 * overrides the default.
	 */
	protected void collectSimpleModelNode(SimpleModelNode simpleModelNode, Collection<ContextKey> contextKeys, ModelConfiguration model,Document base,
			Context defaultContext, Map<String,String> returnFieldNames,LocationPurpose purpose) {
		
		if (!simpleModelNode.mustIgnoreForPurpose(purpose)) {
			String nodeId = simpleModelNode.getId();
			if (returnFieldNames != null) {
				String returnFieldName = returnFieldNames.get(nodeId);
				nodeId = DataUtils.firstNonNull(returnFieldName, nodeId);
			}
			contextKeys.add(new ContextKey(DataUtils.firstNonNull(simpleModelNode.getValueContext(), defaultContext), nodeId));
		}
	}

	/**
	 * Each entry context of the table is combined with each column node, e.g. 3 rows and 2 columns
	 * give up to 6 keys; a table id not in the model makes entryModel null and the failure is
	 * logged with that id.
	 */
	protected void collectTableNode(TableNode tableNode, Collection<ContextKey> contextKeys, ModelConfiguration model,
			Document base, Context defaultContext, Map<String, String> returnFieldNames, LocationPurpose purpose) {					
		EntryModel entryModel = null;
		try {
			entryModel = (EntryModel) model.getNode(tableNode.getId());
			List<Context> modelContexts = entryModel.getEntryContexts(base, DataUtils.firstNonNull(tableNode.getValueContext(), defaultContext));
			for (Context modelContext : modelContexts) {
				for (SimpleModelNode simpleModelNode : tableNode.getModelNodes()) {
					collectSimpleModelNode(simpleModelNode, contextKeys, model, base, modelContext, returnFieldNames,purpose);
				}
			}
		} catch (GroupException e) {
			getLogger().error("#collectTableNode: error:",e);
		} catch (NullPointerException x) {
			String message = entryModel == null ? ": table " + tableNode.getId() + " not found in model " + model.getMajorVersion() : "";
			getLogger().error("#collectTableNode: {}", message, x);
		}
	}

	
	/**
	 * Without a location context map, a panel tied to a table is walked once per entry of that
	 * table and an untied panel once in the default context; with a map, only the context mapped
	 * to the panel id is used, and an unmapped panel is skipped.
	 */
	protected void collectPanelReference(PanelReferenceNode panelNode, Collection<ContextKey> allContexts, FieldLocation location, ModelConfiguration model,
			Document base, Context defaultContext, Map<LocationKey, Context> locationContextMap,Map<String, String> returnFieldNames, boolean recursive, LocationPurpose purpose) {
				
		PanelNode panel = getFieldLocationsMap().getPanel(panelNode.getId());
		
		if (panel == null) {
			getLogger().error("Panel:{} is referenced from location:{} but the field locations map does not contain a description of this panel",panelNode.getId(), location);
			return;
		}
		
		List<Context> contexts = new ArrayList<Context>();
		
		if (locationContextMap == null) {
		
			String panelTableId = panelNode.getTableId();			
			if (panelTableId != null) {
				EntryModel entryModel = null;
				try {
					entryModel = (EntryModel) model.getNode(panelTableId);
					// The table's own value context, when given on this location, overrides the
					// default for finding its entries.
					TableNode tableNode = location.getTable(panelTableId);
					Context tableContext = null;
					if (tableNode != null) {
						tableContext = tableNode.getValueContext();
					}
					if (tableContext == null) {
						tableContext = defaultContext;
					}
					List<Context> modelContexts = entryModel.getEntryContexts(base, tableContext);
					contexts.addAll(modelContexts);
				} catch (GroupException e) {
					getLogger().error("#collectPanelReference: error:",e);
				} catch (NullPointerException x) {
					String message = entryModel == null ? ": table " + panelTableId + " not found in model " + model.getMajorVersion() : "";
					getLogger().error(message, x);
				}
			}
			else {
				// We'll use the same context
				contexts.add(defaultContext);			
			}
		}
		else {
			// The lookup key is a LocationIdKey built from the panel id, so the caller's map must
			// use matching keys.
			Context contextForPanel = locationContextMap.get(new LocationIdKey(panelNode.getId()));
			if (contextForPanel != null) {
				contexts.add(contextForPanel);
			}
		}
		
		for (Context context : contexts) {
			collectReferences(allContexts, panel, model,base,context,locationContextMap,returnFieldNames,recursive,purpose);
		}			
	}

	/**
	 * The linked dialog is walked once for each context its link yields; a null context list, from
	 * a failed table lookup, skips it.
	 */
	protected void collectSimpleDialogNode(SimpleDialogNode simpleDialogNode,
			Collection<ContextKey> allContexts, FieldLocation location, ModelConfiguration model,Document base,
			Context defaultContext, Map<LocationKey, Context> locationContextMap, Map<String, String> returnFieldNames,
			boolean recursive, LocationPurpose purpose) {
		
		DialogNode dialog = getFieldLocationsMap().getDialog(simpleDialogNode.getId());
		if (dialog != null) {
			List<Context> linkContexts = getLinkNodeContexts(location,simpleDialogNode,model,base, defaultContext);
			if (linkContexts != null) {
				for (Context context : linkContexts) {
					collectReferences(allContexts, dialog, model,base,context,locationContextMap,returnFieldNames,recursive,purpose);
				}
			}
		}
		else {
			getLogger().error("Dialog:{} not found in {}; please generate the file again",simpleDialogNode.getId(),this.getConfigResourceName(ConfigKey.FIELD_LOCATIONS_MAP));
		}
		
	}

	/**
	 * A link tied to a table yields that table's entry contexts, or null when they cannot be read;
	 * any other link yields just the default context.
	 */
	protected List<Context> getLinkNodeContexts(FieldLocation location,LocationLink locationLink,  ModelConfiguration model,Document base, Context defaultContext) {
		if (locationLink.getTableId() != null) {
			TableNode table = location.getTable(locationLink.getTableId());
			EntryModel entryModel = (EntryModel) model.getNode(table.getId());		
			try {
				return entryModel.getEntryContexts(base, DataUtils.firstNonNull(table.getValueContext(), defaultContext));
			} catch (GroupException e) {
				getLogger().error("#getLinkNodeContexts: error - ",e);
			}
			return null;
		}
		List<Context> contexts = new ArrayList<Context>(1);		
		contexts.add(defaultContext);
		return contexts;		
	}

	/**
	 * Static so isKnownKey's callers can use it without an instance.
	 */
	public static String getDefaultVersion() {
		return VERSION_TYPE;
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, new Object[] {"version", getVersion()});
	}
	
	/**
	 * Message keys in the messages bundle for location titles; getLocationTitle uses the DIALOG
	 * key.
	 */
	protected enum LocationTitleType {
		
		DIALOG("locationtitle.dialog"),		
		FORM_PAGE("locationtitle.formpage");
		
		private String key;
		
		private LocationTitleType(String key) {
			this.key = key;	
		}
		
		public String getKey() {
			return this.key;
		}
	}

	
}
