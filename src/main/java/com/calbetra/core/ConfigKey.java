/*
 * The kinds of XML configuration a version can load. Each constant is the key under which one
 * configuration is stored and later returned by getConfiguration, and its string is only the
 * readable name used in progress and log messages. Since kinds are compared by identity,
 * descriptors and lookups must use these constants themselves.
 */
package com.calbetra.core;

import com.calbetra.core.ConfigTypes.ConfigKind;

/**
 * The kinds of XML configuration a version loads (see AbstractVersion.ConfigFileType for their
 * files).
 */
public enum ConfigKey implements ConfigKind {
	MODEL("model"),
	ENUMERATIONS("enumerations"),
	ENUMERATION_MAPPINGS("enumeration mappings"),
	VALIDATOR("validation rules"),
	MODEL_ACTION_REGISTRY("model actions"),
	VIEW_ACTION_REGISTRY("view actions"),
	HELP_TARGETS("help targets"),
	MAIN_FIELD_LOCATIONS_MAP("main field locations"),
	MANUAL_FIELD_LOCATIONS_MAP("manual field locations"),
	FIELD_LOCATIONS_MAP("field locations"),
	CONFIGURABLE_DIALOGS("configurable dialogs"),
	DIALOGS_VIEW("dialogs view"),
	WIZARDS_VIEW("wizards view"),
	DIALOG_TITLE_MAPPINGS("dialog title mappings"),
	MESSAGE_MAPPINGS("message mappings"),
	ENTITY_LABEL_MAPPINGS("entity label mappings"),
	ENTITY_DESCRIPTION_MAPPINGS("entity description mappings"),
	ALERTS_CONFIG("alerts"),
	NOTES_CONFIG("notes"),
	IMPORTERS("importers"),
	EXPORTERS("exporters");

	/**
	 * A readable label only; the file name is held by the ConfigDescriptor, not here.
	 */
	private final String name;

	private ConfigKey(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
