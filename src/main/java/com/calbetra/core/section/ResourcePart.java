/*
 * The bundle counterpart of ConfigPart: a message-bundle kind named by its key and grouped under a
 * category.
 */
package com.calbetra.core.section;

import com.calbetra.core.ConfigTypes.BundleKind;

/**
 * A named resource part of a profile: a kind of message bundle identified by its key.
 */
public interface ResourcePart extends BundleKind {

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
