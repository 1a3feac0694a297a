/*
 * Sorts a validation result into valid, warnings only or errors by scanning its broken rules for
 * an ERROR severity.
 */
package com.calbetra.model.validation;

import java.util.List;

/**
 * The kinds of outcome of a validation run.
 */
public final class Validation {

	public enum ResultType {
		/** nothing broken */
		VALID,
		/** only rules of WARNING severity broken */
		WARNINGS,
		/** at least one rule of ERROR severity broken */
		ERRORS
	}

	private Validation() {
	}

	/**
	 * The outcome of a result; a null result counts as VALID.
	 */
	public static ResultType getResultType(ValidationResult result) {
		// hasErrors is true for any broken rule at all, so only an empty list ends here as VALID.
		if (result == null || !result.hasErrors()) {
			return ResultType.VALID;
		}
		List<BrokenRule> brokenRules = result.getBrokenRules();
		// The first ERROR decides the outcome. A list holding only WARNING rules falls through to
		// WARNINGS.
		for (BrokenRule brokenRule : brokenRules) {
			if (brokenRule.getSeverity() == Severity.Level.ERROR) {
				return ResultType.ERRORS;
			}
		}
		return ResultType.WARNINGS;
	}
}
