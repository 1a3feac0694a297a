/*
 * Declares the string rules a value node may report: a free regular expression, or one of a fixed
 * set of standard formats. Each StandardPattern keeps only its regex text and compiles a new
 * Pattern on every compile call, so callers that match often should keep the result. The pattern
 * texts are assembled from pieces while the enum initializes, and ISIN_OR_NSIN reuses the texts of
 * ISIN and NSIN.
 */
package com.calbetra.model.constraints;

import java.util.regex.Pattern;

/**
 * Constraints of STRING values: an optional free pattern or one of the standard patterns.
 */
public interface StringConstraints extends TextValueConstraints {

	/**
	 * Standard formats of identifiers and numbers. Each pattern accepts the usual written form
	 * (with its separators) as well as the bare form; the capturing groups hold the significant
	 * characters, so joining them gives the bare form: "756.1234.5678.97" becomes "7561234567897".
	 */
	enum StandardPattern {
		/** Swiss social security number, 13 digits starting with 756. */
		AHV13("(756)[. ]?(\\d{4})[. ]?(\\d{4})[. ]?(\\d{2})"),
		/** Former Swiss social security number, 11 digits. */
		AHV11("(\\d{3})[. ]?(\\d{2})[. ]?(\\d{3})[. ]?(\\d{3})"),
		/** Swiss enterprise identification number, 9 digits with an optional CHE prefix. */
		UID("(?:(CHE)[- ]?)?(\\d{3})[. ]?(\\d{3})[. ]?(\\d{3})"),
		/** Personal identification number: digits only. */
		PID("(\\d+)"),
		/** International bank account number: country, check digits and up to 30 characters. */
		IBAN("([A-Z]{2}\\d{2})" + repeat("(?: ?([A-Z0-9]{4}))?", 7) + "(?: ?([A-Z0-9]{1,4}))?"),
		/** Swiss or Liechtenstein bank account number, 21 characters. */
		SWISS_IBAN("((?:CH|LI)\\d{2})" + repeat(" ?([A-Z0-9]{4})", 4) + " ?([A-Z0-9])"),
		/** International securities identification number: country, 9 characters, check digit. */
		ISIN("([A-Z]{2}) ?([A-Z0-9]{3}) ?([A-Z0-9]{3}) ?([A-Z0-9]{3}) ?(\\d)"),
		/** National securities identification number (Valor): up to 9 digits. */
		NSIN("(\\d{1,3})(?: ?(\\d{3}))?(?: ?(\\d{3}))?"),
		/** Either an ISIN or an NSIN. */
		ISIN_OR_NSIN("(?:" + ISIN.regex + ")|(?:" + NSIN.regex + ")"),
		/** Letters only. */
		LETTERS_ONLY("(\\p{L}+)"),
		/** Digits only. */
		DIGITS_ONLY("(\\d+)");

		/**
		 * Raw regex text. ISIN_OR_NSIN reads it from the ISIN and NSIN constants, so those must
		 * stay declared before it.
		 */
		private final String regex;

		private StandardPattern(String regex) {
			this.regex = regex;
		}

		/**
		 * @return a new compiled pattern for this standard pattern
		 */
		public Pattern compile() {
			// No caching: each call compiles the text again and returns an independent Pattern.
			return Pattern.compile(regex);
		}

		/**
		 * Called from the constant arguments while the enum initializes. For SWISS_IBAN, count 4
		 * gives 4 + 4×4 + 1 = 21 characters. For IBAN, count 7 gives seven optional four-character
		 * groups after the leading four, then one optional group of one to four.
		 */
		private static String repeat(String part, int count) {
			StringBuilder sb = new StringBuilder();
			// A count of zero or less appends nothing and yields an empty string.
			for (int i = 0; i < count; i++) {
				sb.append(part);
			}
			return sb.toString();
		}
	}

	/**
	 * @return the free regular expression values must match, or null
	 */
	String getPattern();

	/**
	 * @return the standard pattern values must match, or null
	 */
	StandardPattern getStandardPattern();
}
