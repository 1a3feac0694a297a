/*
 * Holds one static check that throws on the first requirement a given Platform misses; the private
 * constructor keeps the class from being instantiated.
 */
package com.calbetra.runtime;

/**
 * The check run before the versions are registered: the engine starts only on a platform it
 * supports.
 */
public final class Startup {

	/**
	 * The oldest Java feature release the engine runs on.
	 */
	public static final int MIN_JAVA_VERSION = 17;

	private Startup() {
	}

	/**
	 * Passes on a Java runtime of at least {@link #MIN_JAVA_VERSION} with the XML binding on the
	 * classpath.
	 *
	 * @throws IllegalStateException naming what the platform lacks
	 */
	public static void check(Platform platform) {
		// A null platform fails before any of its values is read.
		if (platform == null) {
			throw new IllegalStateException("Unknown platform");
		}
		// The checks run in this order, so Java 11 without XML binding reports only the Java
		// version.
		if (platform.getJavaVersion() < MIN_JAVA_VERSION) {
			throw new IllegalStateException("Java " + MIN_JAVA_VERSION + " or later is required, found " + platform);
		}
		if (!platform.hasXmlBinding()) {
			throw new IllegalStateException("The XML binding (" + Platform.XML_BINDING_CLASS
					+ ") is required to read the configurations, not found on " + platform);
		}
	}
}
