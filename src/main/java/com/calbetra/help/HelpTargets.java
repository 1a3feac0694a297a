package com.calbetra.help;

/**
 * The help topics of a version's dialogs and fields.
 */
public interface HelpTargets {

	/**
	 * The help topic for a dialog or model id; null when it has none.
	 */
	String getHelpTarget(String id);
}
