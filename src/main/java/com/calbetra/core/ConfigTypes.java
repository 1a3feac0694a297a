/*
 * Holds the small interfaces through which configuration is named and loaded: a kind identifies a
 * resource, a descriptor says where it lives and how to read it, and a loaded Configuration links
 * itself to the rest through a BuildContext. For an XML file the descriptor's resource name and
 * root class drive reading into an IInitializable, and create then turns that object into the
 * Configuration stored under getConfigType. ConfigDescriptorImpl is the only implementation here,
 * and the private constructor means only the nested types are used.
 */
package com.calbetra.core;

import com.calbetra.expression.ParserProvider;
import com.calbetra.jaxb.IInitializable;

/**
 * The kinds and descriptors by which a version names, finds and loads its configuration
 * resources: XML configuration files, properties files and message bundles.
 */
public final class ConfigTypes {

	private ConfigTypes() {
	}

	/**
	 * A kind of configuration resource. Kinds are compared by identity; each family of kinds
	 * (XML configurations, properties, bundles) is an enum of its own.
	 */
	public interface ConfigKind {

		/**
		 * The readable name of the kind, used in progress reports and log messages.
		 */
		String getName();
	}

	/**
	 * A kind of properties file (the mapping files, version.properties...).
	 */
	public interface PropertiesKind extends ConfigKind {
	}

	/**
	 * A kind of message bundle (messages, entity labels, dialog titles...).
	 */
	public interface BundleKind extends ConfigKind {
	}

	/**
	 * A loaded configuration. buildDependencies runs once every configuration of the version has
	 * been loaded, so that it can reach the others through the context.
	 */
	public interface Configuration {

		/**
		 * MappingActionRegistry uses the context's model and the provider's parser here to prepare
		 * its actions, while AttachmentsConfigNode does nothing.
		 */
		void buildDependencies(BuildContext context, ParserProvider parserProvider);
	}

	/**
	 * Turns the object read from a configuration file into the configuration stored for its kind.
	 * The object is null when the file could not be read; a null result leaves the kind unloaded.
	 */
	public interface ConfigLoader {

		Configuration load(IInitializable xmlConfig, BuildContext context);
	}

	/**
	 * Describes an XML configuration file: its name under the resource path, the JAXB root class
	 * it is read into and the kind it is stored under.
	 */
	public interface ConfigDescriptor {

		ConfigKind getConfigType();

		String getResourceName();

		Class<? extends IInitializable> getResourceClass();

		String getPackageName();

		String getLabel();

		String getDetail();

		/**
		 * The configuration made of the object read from the file, or null.
		 */
		Configuration create(IInitializable xmlConfig, BuildContext context);
	}

	/**
	 * A configuration file known to a version; enums of these list the files a version loads.
	 */
	public interface ConfigFile {

		ConfigDescriptor getDescriptor();
	}

	/**
	 * Describes a properties file: its name under the resource path, without the ".properties"
	 * extension, and the kind it is stored under.
	 */
	public interface PropertiesDescriptor {

		/**
		 * MessageKey.getKey returns names of this form, and its getResourcePath appends the
		 * extension.
		 */
		String getPath();

		PropertiesKind getType();
	}

	/**
	 * Describes a message bundle: its base name under the config path and the kind it is read
	 * under.
	 */
	public interface BundleDescriptor {

		String getPath();

		BundleKind getType();
	}

	/**
	 * The plain descriptor. Without a loader the object read from the file is itself the
	 * configuration, so its class must implement {@link Configuration}.
	 */
	public static class ConfigDescriptorImpl implements ConfigDescriptor {

		private final String resourceName;
		private final Class<? extends IInitializable> resourceClass;
		private final ConfigKind configType;
		/**
		 * May be null, in which case create casts the object it read.
		 */
		private final ConfigLoader loader;

		/**
		 * No argument is checked here. A null resourceClass or configType surfaces later as
		 * NullPointerException from getPackageName, getLabel or getDetail.
		 */
		public ConfigDescriptorImpl(String resourceName, Class<? extends IInitializable> resourceClass,
				ConfigKind configType, ConfigLoader loader) {
			this.resourceName = resourceName;
			this.resourceClass = resourceClass;
			this.configType = configType;
			this.loader = loader;
		}

		@Override
		public ConfigKind getConfigType() {
			return configType;
		}

		@Override
		public String getResourceName() {
			return resourceName;
		}

		@Override
		public Class<? extends IInitializable> getResourceClass() {
			return resourceClass;
		}

		/**
		 * The package of the root class.
		 */
		@Override
		public String getPackageName() {
			return resourceClass.getPackage().getName();
		}

		/**
		 * The name of the kind, for example "model".
		 */
		@Override
		public String getLabel() {
			return configType.getName();
		}

		/**
		 * The file and the root class, for example "model.xml (com.calbetra.model.jaxb.Model)".
		 */
		@Override
		public String getDetail() {
			return resourceName + " (" + resourceClass.getName() + ")";
		}

		/**
		 * Throws ClassCastException when there is no loader and the object read is not a
		 * Configuration.
		 */
		@Override
		public Configuration create(IInitializable xmlConfig, BuildContext context) {
			// A loader takes precedence even when xmlConfig is null, which ConfigLoader documents
			// as an unread file. Without a loader, a null xmlConfig casts to null and leaves the
			// kind unloaded.
			if (loader != null) {
				return loader.load(xmlConfig, context);
			}
			return (Configuration) xmlConfig;
		}

		@Override
		public String toString() {
			// Gives the same text as getDetail, so a logged descriptor names both its file and its
			// root class.
			return getDetail();
		}
	}
}
