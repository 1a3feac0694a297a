package com.calbetra.data;

import java.util.Map;

import org.json.JSONException;

/**
 * Context object.
 * <p>
 * The context is conceptually an immutable set of name-&gt;value pairs.
 */
public interface Context {

	/**
	 * Build an immutable context with an added attribute.
	 *
	 * @param name
	 *            the attribute name
	 * @param value
	 *            the attribute value
	 */
	Context withAttribute(String name, Object value);

	/**
	 * Build an immutable context with an attribute removed.
	 *
	 * @param name
	 *            the attribute name
	 */
	Context withoutAttribute(String name);

	/**
	 * Build an immutable context with one or more attributes removed.
	 *
	 * @param keys
	 *            the attribute names
	 */
	Context withoutKeys(String[] keys);

	/**
	 * Build an immutable context with one or more attributes removed.
	 *
	 * @param keys
	 *            the attribute names
	 */
	Context withoutKeys(Iterable<String> keys);

	/**
	 * Checks whether this context has an attribute with the given name.
	 */
	boolean hasAttribute(String name);

	/**
	 * Compares a sub-context with this context.
	 *
	 * @param subset
	 *            a group of attributes that validate this context
	 * @return <code>true</code> if the given context matches the attributes of
	 *         this context, either as a sub-context or a fully-qualified
	 *         context, or <code>false</code> if they dont match.
	 */
	boolean matches(Context subset);

	/**
	 * @return a context with the attributes of the given JSON string merged in
	 */
	Context withJson(String contextString) throws JSONException;

	/**
	 * Gets the map.
	 */
	Map<String, Object> getAttributes();

	/**
	 * @return JSON string representation of this context
	 */
	String toJson();

}
