/*
 * Loads build.properties once, while the class initializes, from the package of BuildInfo, and
 * serves its values through static getters. Failures are logged, not thrown, so the class always
 * initializes and the getters then return null.
 */
package com.calbetra.build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts about this build of the library, read once from the resource build.properties that ships
 * beside this class (keys version, build.number, build.time, tax.period).
 */
public final class BuildInfo {

	private static final String RESOURCE = "build.properties";

	/**
	 * Static fields initialize in textual order, and load() uses this logger, so it must stay
	 * declared above PROPERTIES.
	 */
	private static final Logger logger = LoggerFactory.getLogger(BuildInfo.class);

	/**
	 * Stays empty when the resource is missing, so every property then reads as null.
	 */
	private static final Properties PROPERTIES = load();

	private BuildInfo() {
	}

	public static String getVersion() {
		return getProperty("version");
	}

	public static String getBuildNumber() {
		return getProperty("build.number");
	}

	public static String getBuildTime() {
		return getProperty("build.time");
	}

	/**
	 * @return the named build property, or null if the build does not define it
	 */
	public static String getProperty(String key) {
		return PROPERTIES.getProperty(key);
	}

	private static Properties load() {
		Properties properties = new Properties();
		// The relative name resolves against this class's package. try-with-resources closes the
		// stream and skips a null one without error.
		try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
			if (in == null) {
				logger.error("Build properties {} not found beside {}", RESOURCE, BuildInfo.class.getName());
			} else {
				properties.load(in);
			}
		} catch (IOException e) {
			// Keys read before the failure remain in the returned properties.
			logger.error("Build properties {} cannot be read", RESOURCE, e);
		}
		return properties;
	}
}
