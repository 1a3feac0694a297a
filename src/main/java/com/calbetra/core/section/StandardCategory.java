package com.calbetra.core.section;

/**
 * The categories of the parts declared by the product profiles.
 */
public enum StandardCategory implements PartCategory {
	/**
	 * Parts a profile adds to those every version has.
	 */
	CUSTOM
}
