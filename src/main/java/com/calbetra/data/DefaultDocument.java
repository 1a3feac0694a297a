/*
 * An in-memory document: one group per context, plus per-context activity states, an id, a
 * password and major/minor version values. Groups and states live in two maps keyed by context;
 * removeGroup and clearGroups drop entries from both, while getContextState creates a state even
 * for a context with no group. accept walks every group, in hash-map order, between beginDocument
 * and endDocument.
 */
package com.calbetra.data;

import com.calbetra.format.ToStringFormatter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultDocument implements Document, Serializable {

	private static final long serialVersionUID = 1779350385792341010L;

	/**
	 * Within this class only setPassword raises the flag, and reset lowers it.
	 */
	private boolean dirty;

	private Map<Context, Group> groups = new HashMap<>();

	private Map<Context, ContextState> contextStates = new HashMap<>();

	private String majorVersion;

	private Long minorVersion;

	private String id;

	private char[] password;

	public DefaultDocument() {
		this.reset();
	}

	/**
	 * Resets the document State. It removes all the groups, drops the id, the
	 * password and version
	 */
	@Override
	public void reset() {
		// Clearing groups also discards every context state, so those states and their listeners
		// are no longer reachable through the document.
		this.clearGroups();
		this.dirty = false;
		this.majorVersion = null;
		this.minorVersion = null;
		this.id = null;
		this.password = null;
	}

	@Override
	public ContextState getContextState(Context context) {
		// Creates and caches the state on first request, so later calls with an equal context
		// return the same object.
		ContextState contextState = this.contextStates.get(context);
		if (contextState == null) {
			contextState = new DefaultContextState(context);
			this.contextStates.put(context, contextState);
		}
		return contextState;
	}

	@Override
	public Group createGroup(Context context) {
		Group group = new DefaultGroup(this);
		group.setContext(context);
		// A group already stored for an equal context is replaced without warning, and its context
		// state is kept.
		groups.put(context, group);
		return group;
	}

	@Override
	public void removeGroup(Context context) {
		groups.remove(context);
		contextStates.remove(context);
	}

	/** @see Document#getGroups() */
	@Override
	public Map<Context, Group> getGroups() {
		// The view is read-only, but it still reflects later changes to the groups.
		return Collections.unmodifiableMap(this.groups);
	}

	@Override
	public Group getGroup(Context context) throws GroupException {
		// A missing context throws the checked GroupException instead of returning null; hasGroup
		// tests first.
		if (!groups.containsKey(context)) {
			throw new GroupException();
		}
		return groups.get(context);
	}

	@Override
	public boolean hasGroup(Context context) {
		return groups.containsKey(context);
	}

	@Override
	public void setDirty(boolean newDirty) {
		this.dirty = newDirty;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * @return the majorVersion
	 */
	@Override
	public String getMajorVersion() {
		return this.majorVersion;
	}

	@Override
	public Long getMinorVersion() {
		return this.minorVersion;
	}

	/**
	 * @param version
	 *            the majorVersion to set
	 */
	@Override
	public void setMajorVersion(String version) {
		this.majorVersion = version;
	}

	@Override
	public void setMinorVersion(Long version) {
		this.minorVersion = version;
	}

	@Override
	public void accept(DocumentVisitor visitor) throws IOException {
		visitor.beginDocument(this);
		for (Group group : this.groups.values()) {
			group.accept(visitor);
		}
		visitor.endDocument(this);
	}

	@Override
	public void createGlobalGroup() {
		// The global group is keyed by the shared empty MapContext.GLOBAL.
		this.createGroup(MapContext.GLOBAL);
	}

	/** Clears only the groups and context states, but preserves the document version */
	@Override
	public void clearGroups() {
		this.groups.clear();
		this.contextStates.clear();
	}

	/**
	 * @return the id
	 */
	@Override
	public String getId() {
		return this.id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	@Override
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the password
	 */
	@Override
	public char[] getPassword() {
		return this.password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	@Override
	public void setPassword(char[] password) {
		this.password = password;
		// Setting a password marks the document dirty even when the same array is set again.
		this.setDirty(true);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The password is left out of the string form.
		return ToStringFormatter.format(this, "id", id, "majorVersion", majorVersion, "minorVersion", minorVersion);
	}

}
