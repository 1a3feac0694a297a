/*
 * Turns a class name into an instance by reflection, logging and returning null for the failures
 * it catches; callers must check for null and cast the result.
 */
package com.calbetra.text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the objects whose class names come from the configuration (mapping files, XML
 * attributes) and the built-in expression functions.
 */
public final class ClassInstantiator {

	private static final Logger logger = LoggerFactory.getLogger(ClassInstantiator.class);

	private ClassInstantiator() {
	}

	/**
	 * Loads the named class and creates an instance through its no-argument constructor. Any
	 * failure (unknown class, no accessible constructor, an exception from the constructor) is
	 * logged and gives null.
	 */
	public static Object instantiate(String className) {
		try {
			// Class.forName resolves the name with this class's loader and runs the class's static
			// initializer; an exception from the constructor arrives wrapped in
			// InvocationTargetException, which is a ReflectiveOperationException.
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			logger.error("Could not create an instance of class {}", className, e);
			return null;
		}
	}
}
