/*
 * Binds a field element of a location to the model id it shows. initialize turns the optional
 * valueContext JSON into a Context once. parseValueContext is shared with TableNode, so both log
 * and drop bad JSON the same way. A field counts for every purpose except those it ignores, and it
 * always reports its id when model ids are collected.
 */
package com.calbetra.forms.fieldlocations.jaxb;

import com.calbetra.adapter.AdapterBase;
import com.calbetra.data.Context;
import com.calbetra.data.MapContext;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.forms.fieldlocations.FieldLocationsMapBase;
import com.calbetra.forms.fieldlocations.LocationNode;
import com.calbetra.forms.fieldlocations.LocationPurpose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.json.JSONException;

/**
 * A field shown in a location. Its value context, when given, is where its value lives; otherwise
 * the caller's context is used. ignoreFor lists the purposes the field does not count for, for
 * example ignoreFor="RULES NOTES".
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locationFieldType")
public class SimpleModelNode implements LocationNode, AdapterBase {

	@XmlAttribute(name = "id", required = true)
	private String m_id;

	/**
	 * The context as JSON, for example {"children":"2"}.
	 */
	@XmlAttribute(name = "valueContext", required = false)
	private String m_valueContextAttr;

	/**
	 * XmlList reads the attribute as a whitespace-separated list of purpose names; when the
	 * attribute is absent the initialized empty list means no purpose is ignored.
	 */
	@XmlList
	@XmlAttribute(name = "ignoreFor", required = false)
	private List<LocationPurpose> m_ignoreFor = new ArrayList<LocationPurpose>();

	/**
	 * Parsed form of m_valueContextAttr; it is null until initialize runs.
	 */
	@XmlTransient
	private Context m_valueContext;

	@Override
	public String getId() {
		return m_id;
	}

	/**
	 * Null when the XML gives none or gives one that is not valid JSON.
	 */
	public Context getValueContext() {
		return m_valueContext;
	}

	public boolean mustIgnoreForPurpose(LocationPurpose purpose) {
		return m_ignoreFor.contains(purpose);
	}

	@Override
	public void initialize(FieldLocationsMapBase map) {
		// Parses again on every call, so each initialization reflects the attribute as it stands.
		m_valueContext = parseValueContext(this, m_id, m_valueContextAttr);
	}

	@Override
	public boolean isUsedForPurpose(LocationPurpose purpose) {
		return !mustIgnoreForPurpose(purpose);
	}

	@Override
	public void collectModelIds(Collection<String> modelIds) {
		// Adds without a duplicate check; whether repeated ids collapse depends on the collection
		// the caller passes.
		modelIds.add(m_id);
	}

	/**
	 * Reads a value context given as JSON; a context that does not parse is logged and gives null.
	 */
	static Context parseValueContext(AdapterBase owner, String id, String json) {
		// An absent attribute returns null without logging, unlike a malformed one.
		if (json == null) {
			return null;
		}
		try {
			return new MapContext(json);
		} catch (JSONException e) {
			// The owner supplies the logger, so the error is logged under the node class that held
			// the bad attribute, with the exception passed along.
			owner.getLogger().error("invalid valueContext '{}' of location node '{}'", json, id, e);
			return null;
		}
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "id", m_id, "valueContext", m_valueContextAttr);
	}
}
