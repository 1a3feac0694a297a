/*
 * Contract for a named element inside a group, with enabled, visible, visible-in-parent and
 * focus-required flags, a type handler and a visitor hook.
 */
package com.calbetra.data;

import java.io.IOException;

public interface DataElement {

	String getName();

	void setName(String name);

	boolean isEnabled();
	
	boolean updateEnabled(boolean isEffective);

	/**
	 * Checks configuration or if element is visible.
	 */
	boolean isVisible();
	
	boolean updateVisible(boolean isEffective);

	boolean isVisibleInParent();
	
	boolean updateVisibleInParent(boolean isEffective);

	void setEnabled(boolean value);

	void setVisible(boolean value);

	void setVisibleInParent(boolean value);

	Group getGroup();

	Document.ValueTypeHandler getType();

	boolean isFocusRequired();

	boolean isValueElement();

	boolean updateFocusRequired(boolean isEffective);
	
	void setFocusRequired(boolean isFocusRequired);
	
	/**
	 * Hands the element to a DocumentVisitor; any IOException the visitor throws comes back to the
	 * caller.
	 */
	void accept(DocumentVisitor visitor) throws IOException;

}
