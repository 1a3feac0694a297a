/*
 * Gives validation findings a severity level, and ranks the levels so they can be compared by
 * number.
 */
package com.calbetra.model.validation;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Something found by validation that carries a severity level.
 */
public interface Severity {

	Level getSeverity();

	/**
	 * The XmlEnumValue strings are the spellings of the rules' type attribute: warning and error.
	 * A request for one level also returns everything of a higher rank.
	 */
	@XmlType(name = "severityType")
	public static enum Level {
		/**
		 * WARNING ranks 1 and ERROR ranks 2. MandatoryRule skips a rule when the requested rank is
		 * higher than its own, so a request for ERROR (2) drops WARNING (1) rules, while a request
		 * for WARNING keeps both.
		 */
		@XmlEnumValue("warning")
		WARNING(1),
		@XmlEnumValue("error")
		ERROR(2);

		private final int m_rank;

		Level(int rank) {
			m_rank = rank;
		}

		/**
		 * Higher is more severe.
		 */
		public int rank() {
			return m_rank;
		}
	}
}
