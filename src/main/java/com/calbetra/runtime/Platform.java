/*
 * Describes a platform as four plain values; current() reads them from the running JVM, and
 * Startup checks the Java version and the XML binding flag.
 */
package com.calbetra.runtime;

/**
 * The platform the engine runs on: the Java runtime, the operating system and whether the XML
 * binding (JAXB) the configurations are read with is on the classpath.
 */
public final class Platform {

	/**
	 * The class whose presence tells that the XML binding is available.
	 */
	public static final String XML_BINDING_CLASS = "javax.xml.bind.JAXBContext";

	private final int javaVersion;
	private final String osName;
	private final String osArch;
	private final boolean xmlBinding;

	public Platform(int javaVersion, String osName, String osArch, boolean xmlBinding) {
		this.javaVersion = javaVersion;
		this.osName = osName;
		this.osArch = osArch;
		this.xmlBinding = xmlBinding;
	}

	/**
	 * The platform of the running JVM.
	 */
	public static Platform current() {
		// os.name and os.arch are system properties; an unset one shows as null in toString.
		return new Platform(Runtime.version().feature(), System.getProperty("os.name"),
				System.getProperty("os.arch"), isPresent(XML_BINDING_CLASS));
	}

	private static boolean isPresent(String className) {
		try {
			// Passing false loads the class without running its static initializer; a LinkageError
			// counts as absent, because a class that fails to link cannot be used.
			Class.forName(className, false, Platform.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError x) {
			return false;
		}
	}

	/**
	 * The feature release of the Java runtime, for example 17.
	 */
	public int getJavaVersion() {
		return javaVersion;
	}

	public boolean hasXmlBinding() {
		return xmlBinding;
	}

	@Override
	public String toString() {
		return "Java " + javaVersion + " on " + osName + " (" + osArch + ")" + (xmlBinding ? "" : " without XML binding");
	}
}
