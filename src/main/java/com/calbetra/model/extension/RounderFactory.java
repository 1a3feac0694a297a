/*
 * Keeps one rounder function per distinct descriptor in a static concurrent cache, so the first
 * rounder seen with a descriptor decides which function every later equal rounder receives.
 */
package com.calbetra.model.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares rounder functions: nodes whose rounders have equal descriptors get one and the same
 * function, created from the descriptor.
 */
public final class RounderFactory {

	private static final Map<FunctionDescriptor, RounderFunction> ROUNDERS = new ConcurrentHashMap<FunctionDescriptor, RounderFunction>();

	private RounderFactory() {
	}

	/**
	 * @param rounder the rounder as declared, or null
	 * @return the shared function rounding as the declared rounder does, or null for null
	 */
	public static RounderFunction create(RounderFunction rounder) {
		if (rounder == null) {
			return null;
		}
		// computeIfAbsent builds the function from the descriptor, not from the rounder passed in,
		// at most once per descriptor even under concurrent calls; entries are never removed.
		return ROUNDERS.computeIfAbsent(rounder.getDescriptor(), FunctionDescriptor::createFunction);
	}
}
