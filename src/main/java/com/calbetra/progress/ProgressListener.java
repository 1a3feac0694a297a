package com.calbetra.progress;

/**
 * Told of each step while a version loads its configuration.
 */
public interface ProgressListener {

	/**
	 * @param version the version being loaded
	 * @param message the step, for example "properties" or the name of a configuration
	 */
	public void report(String version, String message);
}
