/*
 * Names the purposes a field can count for, so callers such as hasNodesForPurpose can ask, purpose
 * by purpose, whether a location has fields.
 */
package com.calbetra.forms.fieldlocations;

/**
 * What the fields of a location are collected for. A field of a location can be left out for
 * some purposes (see SimpleModelNode's ignoreFor).
 * <ul>
 * <li>CONTENT: whether the location holds any entered value;</li>
 * <li>RULES: the fields a validation of the location checks;</li>
 * <li>NOTES: where a note is found.</li>
 * </ul>
 */
public enum LocationPurpose {
	CONTENT,
	RULES,
	NOTES
}
