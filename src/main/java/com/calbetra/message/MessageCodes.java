/*
 * Builds default message keys from a Kind suffix and a value-type prefix through getCode; the
 * public constants and defaultImportedMessageId are fixed calls of it.
 */
package com.calbetra.message;

import com.calbetra.data.Document.ValueType;

import java.util.Locale;

/**
 * Default message codes of the constraint problems: keys of the messages bundle, used when a node
 * or validator names no code of its own. A code joins the value type's prefix and the problem's
 * suffix, e.g. "inttoosmall" or "stringtoolong"; a problem that concerns no particular value type
 * (a null type) has the suffix alone, e.g. "notunique".
 */
public final class MessageCodes {

	/**
	 * The problems that have a default message code.
	 */
	public enum Kind {
		WRONG_FORMAT("wrongformat"),
		WRONG_PATTERN("wrongpattern"),
		ENUM_ERROR("notinenum"),
		TOO_SHORT("tooshort"),
		TOO_LONG("toolong"),
		NEGATIVE("negative"),
		UNIQUENESS("notunique"),
		IMPORTED("imported");

		private final String suffix;

		private Kind(String suffix) {
			this.suffix = suffix;
		}

		public String getSuffix() {
			return suffix;
		}
	}

	/** Text shorter than its minimum length. */
	public static final String STRING_TOO_SHORT = getCode(Kind.TOO_SHORT, ValueType.STRING);
	/** Text longer than its maximum length. */
	public static final String STRING_TOO_LONG = getCode(Kind.TOO_LONG, ValueType.STRING);

	private MessageCodes() {
	}

	/**
	 * The default code of a problem for values of the given type; INTEGER values use the prefix
	 * "int", the other types their lower-case label.
	 */
	public static String getCode(Kind kind, ValueType type) {
		// For example, getCode(TOO_LONG, INTEGER) joins "int" and "toolong" into "inttoolong", and
		// getCode(UNIQUENESS, null) gives just "notunique".
		return getPrefix(type) + kind.getSuffix();
	}

	/**
	 * The default id of the message shown beside an imported value of the given type.
	 */
	public static String defaultImportedMessageId(ValueType type) {
		return getCode(Kind.IMPORTED, type);
	}

	private static String getPrefix(ValueType type) {
		if (type == null) {
			return "";
		}
		if (type == ValueType.INTEGER) {
			return "int";
		}
		// Locale.ROOT keeps the lower-casing independent of the default locale, where rules such
		// as the Turkish dotless i would change the key.
		return type.getLabel().toLowerCase(Locale.ROOT);
	}
}
