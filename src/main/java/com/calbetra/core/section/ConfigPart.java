/*
 * A configuration kind that is named by its key and grouped under a category, so implementers
 * supply only getKey and getCategory.
 */
package com.calbetra.core.section;

import com.calbetra.core.ConfigTypes.ConfigKind;

/**
 * A named configuration part of a profile: a kind of XML configuration identified by its key.
 */
public interface ConfigPart extends ConfigKind {

	String getKey();

	PartCategory getCategory();

	/**
	 * The key is the name.
	 */
	@Override
	default String getName() {
		return getKey();
	}
}
