/*
 * Collects declared function classes by name through register. Each getParser call gets a
 * DefaultExpressionParser built over that collection.
 */
package com.calbetra.model;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.expression.DefaultExpressionParser;
import com.calbetra.expression.ExpressionParser;
import com.calbetra.expression.IFunction;
import com.calbetra.expression.ParserProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The functions a version declares in its declared-functions.properties (function name = class
 * name) in addition to the built-in ones. Its parsers know both.
 */
public class DeclaredFunctions implements ParserProvider, AdapterBase {

	private final Map<String, Class<IFunction>> functionClasses = new HashMap<String, Class<IFunction>>();

	/**
	 * Loads the function class and declares it under the name. A class that cannot be loaded or
	 * is not an IFunction is logged and left out.
	 */
	@SuppressWarnings("unchecked")
	public void register(String name, String className) {
		try {
			// forName also initialises the class; a failure in a static initialiser surfaces as a
			// LinkageError.
			Class<?> functionClass = Class.forName(className);
			if (IFunction.class.isAssignableFrom(functionClass)) {
				// The unchecked cast follows the assignability check. Registering a name again
				// replaces the earlier class.
				functionClasses.put(name, (Class<IFunction>) functionClass);
			} else {
				getLogger().error("Declared function {}: class {} does not implement {}", name, className,
						IFunction.class.getName());
			}
		} catch (ClassNotFoundException | LinkageError e) {
			// The exception goes last so that the logger records it with its stack trace.
			getLogger().error("Declared function {}: class {} cannot be loaded", name, className, e);
		}
	}

	/**
	 * A new parser on each call: a parser keeps its parse state and must not be shared.
	 */
	@Override
	public ExpressionParser getParser() {
		return new DefaultExpressionParser(functionClasses);
	}
}
