package com.calbetra.model.enumeration;

/**
 * The enumerations of a version, by id.
 */
public interface EnumerationRegistry {

	/**
	 * @return the enumeration with the given id, or null if there is none
	 */
	IEnumerationNode getEnumeration(String id);
}
