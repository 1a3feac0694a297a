/*
 * Keeps one process-wide, insertion-ordered map from registration name to Profile, together with
 * static application settings: the current profile name, fkVersion, application name and version,
 * a Calendar, a runOnClient flag and a free-form property map. Profiles enter through register,
 * which runs the platform check and then attaches and builds each new profile. Lookups then go by
 * name through find and getCurrent, or by extension or alias through findByAlias.
 */
package com.calbetra.core;

import com.calbetra.app.AppContext;
import com.calbetra.runtime.Platform;
import com.calbetra.runtime.Startup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.MissingResourceException;

public class ProfileRegistry {
	private static LinkedHashMap<String, Profile> profiles = new LinkedHashMap<String, Profile>();
	private static String fkVersion;
	private static String currentName;
	private static String applicationName;
	private static String applicationVersion;
   	private static Calendar calendar;
   	private static LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();
   	/**
   	 * Starts as true until setRunOnClient is called.
   	 */
   	private static Boolean runOnClient = true;
   	
	/**
	 * Each name is registered under itself with a new ProductResources and no AppContext; register
	 * skips a name that is already present rather than replacing it.
	 */
	public static void registerAll(String... names) {
		for (String name : names) {
			ProfileRegistry.register(null, name, new ProductResources(name));
		}
	}

	private ProfileRegistry() {
	}

	/**
	 * The platform check runs before each registration and throws IllegalStateException on a
	 * platform the engine does not support.
	 */
	public static void register(AppContext appContext, String profileName, Profile profile) {
		Startup.check(Platform.current());
		try {
			// An already registered name keeps its first profile; the new one is ignored without
			// being attached.
			if (!profiles.containsKey(profileName)) {
				profile.attach(appContext);
				// The profile is stored after attach but before buildDependencies. A
				// MissingResourceException from attach or from the build leaves it unregistered.
				profiles.put(profileName, profile);
				profile.buildDependencies();
			}
		} catch (MissingResourceException e) {
			profiles.remove(profileName);
		}
	}

	/**
	 * Returns true only when a profile was stored under the name. currentName is left unchanged,
	 * so getCurrent returns null afterwards if it named this profile.
	 */
	public static boolean unregister(String profileName) {
		return profiles.remove(profileName)!=null;
	}
	
	public static Profile find(String profileName) {
		return profiles.get(profileName);
	}
	
	public static List<String> names() {
		List<String> result = new ArrayList<String>();
		for (String key : profiles.keySet())
			result.add(key);
		return result;
	}

	/**
	 * Returns null when no name is set or when the set name is not registered; setCurrent does not
	 * check the name.
	 */
	public static Profile getCurrent() {
		return currentName!=null ? find(currentName) : null;
	}

	public static void setCurrent(String name) {
		currentName = name;
	}
	
	/**
	 * Collects getVersion() values, not registration names, in registration order, leaving out any
	 * profile whose readonly or openonly version property is exactly "yes".
	 */
	public static List<String> listVisible() {
		List<String> result = new ArrayList<String>();
		for (Profile profile : profiles.values()) {
			if (!"yes".equals(profile.getVersionProperty(ConfigKeys.READONLY))
					&& !"yes".equals(profile.getVersionProperty(ConfigKeys.OPENONLY)))
				result.add(profile.getVersion());
		}
		return result;
	}

	public static boolean isSkipped(String name) {
		return false;
	}

	public static boolean isHidden(String name) {
		return false;
	}

	/**
	 * Profiles are checked in registration order, the extension before the aliases, and the first
	 * match wins. The result is that profile's getVersion(), which can differ from the name it was
	 * registered under.
	 */
	public static String findByAlias(String id) {
		for (Profile profile : profiles.values()) {
			if (profile.getDocumentExtension().equalsIgnoreCase(id))
				return profile.getVersion();
			for (String alias : profile.getAliases())
				if (alias!=null && alias.equalsIgnoreCase(id))
					return profile.getVersion();
		}
		return null;
	}
	
	
	public static String getFkVersion() {
		return fkVersion;
	}
	
	public static void setFkVersion(String fkVersion) {
		ProfileRegistry.fkVersion = fkVersion;
	}
	
	public static String getApplicationName() {
		return applicationName;
	}
	
	public static void setApplicationName(String applicationName) {
		ProfileRegistry.applicationName = applicationName;
	}
	
	public static String getApplicationVersion() {
		return applicationVersion;
	}
	
	public static void setApplicationVersion(String applicationVersion) {
		ProfileRegistry.applicationVersion = applicationVersion;
	}
	
	public static void putProperty(String key, Object value) {
		properties.put(key, value);
	}
	
	/**
	 * Returns null both for an absent key and for a key stored with a null value.
	 */
	public static Object getProperty(String key) {
		return properties.get(key);
	}
	
	public static Calendar getCalendar() {
		return calendar;
	}

	public static void setCalendar(Calendar calendar) {
		ProfileRegistry.calendar = calendar;
	}

	public static Boolean getRunOnClient() {
		return runOnClient;
	}

	public static void setRunOnClient(Boolean runOnClient) {
		ProfileRegistry.runOnClient = runOnClient;
	}
	
	/**
	 * Clear all registered profiles.
	 */
	public static void clear() {
		// Only the profiles are removed. The current name, fkVersion, applicationName, applicationVersion, calendar, runOnClient
		// and properties keep their values.
		if (profiles != null) {
			profiles.clear();
		}
	}
	
}
