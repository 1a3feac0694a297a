package com.calbetra.data;

import com.calbetra.text.DataUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable context backed by a map of attribute names and values.
 */
public class MapContext implements Context, Serializable {

	/**
	 * Every method here copies the map rather than changing it, and getAttributes returns a
	 * read-only view, so this one empty instance can be shared.
	 */
	public static final MapContext GLOBAL = new MapContext(new HashMap<String, Object>());

	private static final long serialVersionUID = 1879350385792341010L;

	private HashMap<String, Object> attributes;

	/**
	 * Creates a context from the name/value pairs of a JSON object.
	 *
	 * @param jsonData
	 *            a JSON object string, or <code>null</code> for an empty
	 *            context
	 */
	public MapContext(String jsonData) throws JSONException {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		} else {
			attributes.clear();
		}
		// A null string gives an empty context rather than an exception.
		if (jsonData != null) {
			JSONObject o = new JSONObject(jsonData);
			for (Iterator<String> iter = o.keys(); iter.hasNext();) {
				String name = iter.next();
				Object value = o.get(name);
				attributes.put(name, value);
			}
		}
	}

	/**
	 * Takes the given map as its own without copying. Every caller here passes a freshly built
	 * map.
	 */
	private MapContext(HashMap<String, Object> newAttributes) {
		this.attributes = newAttributes;
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Context)) {
			return false;
		}
		// Other Context kinds are compared through getAttributes, so equality depends only on the
		// name/value pairs, not the class.
		if (other instanceof MapContext) {
			return this.attributes.equals(((MapContext) other).attributes);
		} else {
			return this.attributes.equals(((Context) other).getAttributes());
		}
	}

	/**
	 * Hashes the map alone, in line with equals, so contexts can serve as HashMap keys in the
	 * document.
	 */
	@Override
	public int hashCode() {
		return attributes.hashCode();
	}

	@Override
	public boolean hasAttribute(String name) {
		return this.attributes.containsKey(name);
	}

	/**
	 * Requires every attribute of this context to appear in subset with an equal value; extra
	 * attributes in subset are ignored. Example: {a=1} matches {a=1,b=2}, but {a=1,b=2} does not
	 * match {a=1}. A null value matches an absent attribute, as toJson leaves it out.
	 */
	@Override
	public boolean matches(Context subset) {
		Map<String, Object> otherAttributes = subset.getAttributes();
		for (String attrName : this.attributes.keySet()) {
			// regardless of type, if the values are not equals, they don't
			// match
			if (!Objects.equals(this.attributes.get(attrName), otherAttributes.get(attrName))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a map of those attributes that do not exist in the other context.
	 * The returned map will be empty if all the attributes also exist in the
	 * other map.
	 */
	public MapContext difference(Context otherContext) {
		// Values are not compared, only names. Example: {a=1,b=2} against a context holding a
		// gives {b=2}.
		HashMap<String, Object> diff = new HashMap<String, Object>();
		Map<String, Object> otherAttributes = otherContext.getAttributes();
		for (String attrName : this.attributes.keySet()) {
			if (!otherAttributes.containsKey(attrName)) {
				diff.put(attrName, this.attributes.get(attrName));
			}
		}
		return new MapContext(diff);
	}

	@Override
	public Context withAttribute(String name, Object value) {
		// Replaces any existing value under the same name.
		HashMap<String, Object> cc = new HashMap<String, Object>(attributes);
		cc.put(name, value);
		return new MapContext(cc);
	}

	/**
	 * Build an immutable context with an attribute removed.
	 *
	 * @param attributeName
	 *            the attribute name
	 */
	@Override
	public Context withoutAttribute(String attributeName) {
		// A name that is not present just gives an equal copy.
		HashMap<String, Object> tmpAttributes = new HashMap<String, Object>();
		for (String attName : this.attributes.keySet()) {
			if (!attName.equals(attributeName)) {
				tmpAttributes.put(attName, this.attributes.get(attName));
			}
		}
		return new MapContext(tmpAttributes);
	}

	/**
	 * Build an immutable context with multiple attributes removed.
	 *
	 * @param attributeNames
	 *            the attribute names
	 */
	@Override
	public Context withoutKeys(Iterable<String> attributeNames) {
		HashMap<String, Object> tmpAttributes = new HashMap<>(attributes);
		DataUtils.removeKeys(tmpAttributes, attributeNames);
		return new MapContext(tmpAttributes);
	}

	@Override
	public Context withoutKeys(String[] attributeNames) {
		HashMap<String, Object> tmpAttributes = new HashMap<>(attributes);
		DataUtils.removeKeysArray(tmpAttributes, attributeNames);
		return new MapContext(tmpAttributes);
	}

	public MapContext merge(MapContext merged) {
		// Keys in merged win. Example: {a=1} merged with {a=2,b=3} gives {a=2,b=3}.
		HashMap<String, Object> tmpAttributes = new HashMap<>(attributes);
		tmpAttributes.putAll(merged.attributes);
		return new MapContext(tmpAttributes);
	}

	@Override
	public Context withJson(String contextString) throws JSONException {
		// Attributes from the JSON override existing ones with the same name.
		MapContext mergeWith = new MapContext(contextString);
		return merge(mergeWith);
	}

	/** @see Context#toJson() */
	@Override
	public String toJson() {
		String jobj = new JSONObject(attributes).toString();
		if (jobj != null) {
			return jobj;
		} else {
			return "??";
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.attributes.toString();
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Object> getAttributes() {
		// Read-only view over the live map, so callers cannot change this context through it.
		return Collections.unmodifiableMap(attributes);
	}

}
