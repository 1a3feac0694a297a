/*
 * Names rounding strategies as enum constants whose own bodies supply round; COMMERCIAL delegates
 * to NumberUtils.round with zero digits.
 */
package com.calbetra.math;

/**
 * Ways of rounding a number to a whole number.
 */
public enum RoundingMethod {

	/**
	 * Halves away from zero: 2.5 gives 3.0, -2.5 gives -3.0, 2.4 gives 2.0. A whole number (Long)
	 * stays as it is, a decimal stays a Double; null stays null.
	 */
	COMMERCIAL {
		@Override
		public Number round(Number value) {
			return NumberUtils.round(value, 0);
		}
	};

	public abstract Number round(Number value);
}
