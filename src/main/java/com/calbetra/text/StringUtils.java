/*
 * Static string helpers, most of which pass a null text through as null.
 */
package com.calbetra.text;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Small text helpers shared by the containers, the files and the versions.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static String toStringOrNull(Object value) {
		return value == null ? null : value.toString();
	}

	public static boolean isBlank(String text) {
		// trim drops every character up to U+0020, so a text of only tabs and line breaks counts
		// as blank.
		return text == null || text.trim().isEmpty();
	}

	/** The trimmed text; null stays null. */
	public static String safeTrim(String text) {
		return text == null ? null : text.trim();
	}

	public static String ensureSuffix(String text, char suffix) {
		// For example, path and '/' give path/, while path/ stays as it is.
		return text == null || text.endsWith(String.valueOf(suffix)) ? text : text + suffix;
	}

	public static String ensurePrefix(String text, char prefix) {
		return text == null || text.startsWith(String.valueOf(prefix)) ? text : prefix + text;
	}

	/** Appends the suffix unless the text already ends with it in any letter case. */
	public static String ensureSuffixIgnoreCase(String text, String suffix) {
		// Both sides are lowered with the root locale so the comparison does not depend on the
		// default locale; the suffix must not be null.
		if (text == null || text.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
			return text;
		}
		return text + suffix;
	}

	/** Replaces each HTML line break (&lt;br&gt;, &lt;br/&gt;, &lt;br /&gt;) by a space. */
	public static String replaceBrWithSpace(String text) {
		// Case-insensitive, and any whitespace is allowed before the optional slash, so <BR  />
		// matches too.
		return text == null ? null : text.replaceAll("(?i)<br\\s*/?>", " ");
	}

	/**
	 * Formats a message pattern with MessageFormat for the locale. Without parameters the
	 * pattern is returned as it is, unless always is set, when quotes are resolved as well.
	 */
	public static String formatMessage(Locale locale, String pattern, Object[] params, boolean always) {
		if (!always && (params == null || params.length == 0)) {
			return pattern;
		}
		// With always set and no parameters, the pattern it''s comes out as it's.
		return new MessageFormat(pattern, locale).format(params == null ? new Object[0] : params);
	}
}
