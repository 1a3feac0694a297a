/*
 * Formats objects as a class name with bracketed name/value pairs for debugging. It also answers
 * boolean switches from system properties, where each Option or Flag constant maps to a property
 * named after it under a shared prefix.
 */
package com.calbetra.format;

/**
 * Builds the debug text of objects ("Name[key=value, ...]") and reads the debugging and
 * encryption switches, which are system properties and off unless set to "true".
 */
public final class ToStringFormatter {

	/** System property that switches encryption of saved documents on. */
	public static final String ENCRYPTION_PROPERTY = "com.calbetra.encryption";

	/** Checks done while configurations are loaded. */
	public enum Option {
		VALIDATE_CONFIGS
	}

	/** What texts show for debugging. */
	public enum Flag {
		DIALOG_IDS
	}

	private ToStringFormatter() {
	}

	/**
	 * The simple class name of the object followed by its properties, given as name/value pairs;
	 * a trailing name without a value is shown alone.
	 */
	public static String format(Object object, Object... properties) {
		StringBuilder buf = new StringBuilder(object.getClass().getSimpleName()).append('[');
		// Steps by two over name/value pairs. With properties "id", "a", "type" the result is
		// Name[id=a, type].
		for (int i = 0; i < properties.length; i += 2) {
			// The separator goes before every pair but the first.
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(properties[i]);
			if (i + 1 < properties.length) {
				buf.append('=').append(properties[i + 1]);
			}
		}
		return buf.append(']').toString();
	}

	public static boolean isEncryptionEnabled() {
		return Boolean.getBoolean(ENCRYPTION_PROPERTY);
	}

	public static boolean isEnabled(Option option) {
		return isSet(option);
	}

	public static boolean isEnabled(Flag flag) {
		return isSet(flag);
	}

	private static boolean isSet(Enum<?> key) {
		// The constant name is lowercased after the prefix, so DIALOG_IDS reads
		// com.calbetra.dialog_ids. An Option and a Flag of the same name would read one property.
		return Boolean.getBoolean("com.calbetra." + key.name().toLowerCase());
	}
}
