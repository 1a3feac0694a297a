package com.calbetra.model.extension;

/**
 * Describes a rounder function by its settings. Descriptors of functions that behave the same are
 * equal (and have equal hash codes), so that one function can serve them all.
 */
public interface FunctionDescriptor {

	/**
	 * @return a new function with the described settings
	 */
	RounderFunction createFunction();
}
