/*
 * Holds the settings shared by every element: an id exposed as the name, the owning group, and
 * four boolean settings. Each setting has a plain setter and a compare-and-set update method. The
 * group is fixed at construction and is also the route to the owning document. Subclasses add
 * converted values, flags or child collections on top.
 */
package com.calbetra.data.container;

import com.calbetra.data.DataElement;
import com.calbetra.data.Document;
import com.calbetra.data.Group;
import com.calbetra.format.ToStringFormatter;

import java.io.Serializable;

/**
 * All four boolean settings (enabled, visible, visibleInParent and focusRequired) start true.
 */
public abstract class BaseContainer implements DataElement, Serializable {
	private static final long serialVersionUID = -6648362380537829967L;

	/**
	 * Assigned only by the constructor. getDocument dereferences it, so a container built with a
	 * null group throws NullPointerException there.
	 */
	private Group group;
	/**
	 * Backs getName and setName and stays null until setName is called, which MapContainer.accept
	 * checks before visiting.
	 */
	private String id;
	private boolean enabled = true;
	private boolean visible = true;
	private boolean visibleInParent = true;
	private boolean focusRequired = true;

	public BaseContainer(Group group) {
		this.group = group;
	}

	@Override
	public String getName() {
		return id;
	}

	@Override
	public void setName(String name) {
		this.id = name;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	/**
	 * The update* methods are compare-and-set: they assign only on change and return
	 * whether the value changed.
	 */
	@Override
	public boolean updateEnabled(boolean value) {
		boolean changed = enabled != value;
		if (changed) {
			enabled = value;
		}
		return changed;
	}
	
	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean value) {
		this.visible = value;
	}
	
	@Override
	public boolean updateVisible(boolean value) {
		boolean changed = visible != value;
		if (changed) {
			visible = value;
		}
		return changed;
	}	

	@Override
	public boolean isVisibleInParent() {
		return visibleInParent;
	}

	@Override
	public void setVisibleInParent(boolean value) {
		this.visibleInParent = value;
	}
	
	@Override
	public boolean updateVisibleInParent(boolean value) {
		boolean changed = visibleInParent != value;
		if (changed) {
			this.visibleInParent = value;
		}
		return changed;
	}
	
	@Override
	public Group getGroup() {
		return group;
	}

	/**
	 * Resolves the document through the group on every call instead of storing it. ListContainer
	 * relies on this to look up each context's state.
	 */
	public Document getDocument() {
		return group.getDocument();
	}

	/**
	 * Reads the fields directly rather than through the getters, so subclass overrides of those
	 * getters do not change this output.
	 */
	@Override
	public String toString() {
		return ToStringFormatter.format(this, new Object[] {
				"id", id, 
				"group", group,
				"enabled", enabled, 
				"visible", visible, 
				"visibleInParent", visibleInParent, 
				"focusRequired", focusRequired });
	}

	@Override
	public boolean isFocusRequired() {
		return focusRequired;
	}

	@Override
	public void setFocusRequired(boolean n) {
		this.focusRequired = n;
	}
	
	@Override
	public boolean updateFocusRequired(boolean value) {
		boolean changed = focusRequired != value;
		if (changed) {
			focusRequired = value;
		}
		return changed;
	}
	
}
