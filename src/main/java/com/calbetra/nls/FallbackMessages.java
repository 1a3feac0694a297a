/*
 * Looks up the engine's own messages in a classpath ResourceBundle and formats them with their
 * parameters. Keys it cannot find come back as null or as a marked key.
 */
package com.calbetra.nls;

import com.calbetra.text.StringUtils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages the engine itself knows, for keys a version's own message bundle lacks. They are
 * the bundle "com/calbetra/nls/messages" of the classpath.
 */
public final class FallbackMessages {

	public static final String BUNDLE_NAME = "com/calbetra/nls/messages";

	private FallbackMessages() {
	}

	/**
	 * The message of the key for the locale, formatted with the params. A missing key gives null
	 * when nullIfMissing is set, otherwise "!key!".
	 */
	public static String getMessage(Locale locale, String key, boolean nullIfMissing, Object... params) {
		try {
			// A null locale falls back to the JVM default, which is then used both for the bundle
			// lookup and for formatting.
			Locale loc = locale != null ? locale : Locale.getDefault();
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, loc);
			return StringUtils.formatMessage(loc, bundle.getString(key), params, true);
		} catch (MissingResourceException x) {
			// A missing bundle and a missing key both raise MissingResourceException. Either one
			// gives null, or the key between exclamation marks, as in !mandatory!.
			return nullIfMissing ? null : "!" + key + "!";
		}
	}
}
