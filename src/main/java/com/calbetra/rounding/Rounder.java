/*
 * Rounds a number to a multiple of its step: it divides by the step, rounds the quotient to a
 * whole number with the chosen mode and multiplies back.
 */
package com.calbetra.rounding;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Rounding of amounts to a step: cents, five cents (the smallest Swiss coin), francs, tens,
 * hundreds or thousands.
 */
@XmlType(name = "rounderType")
@XmlEnum
public enum Rounder {

	CENT("0.01"),
	FIVE_CENTS("0.05"),
	TEN_CENTS("0.1"),
	UNIT("1"),
	TEN("10"),
	HUNDRED("100"),
	THOUSAND("1000");

	private final BigDecimal step;

	private Rounder(String step) {
		this.step = new BigDecimal(step);
	}

	/**
	 * Rounds to a multiple of the step: FIVE_CENTS with HALF_UP turns 12.324 into 12.30, HUNDRED
	 * with DOWN turns 1'299 into 1'200. A whole number (Long, Integer, ...) gives a Long, anything
	 * else a Double; NaN and infinities are returned unchanged, null stays null.
	 */
	public Number round(Number value, RoundingMode mode) {
		if (value == null) {
			return null;
		}
		// Whole types go through long exactly; any other Number is read from its decimal text.
		boolean whole = value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
		if (!whole && (Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue()))) {
			return value;
		}
		BigDecimal decimal = whole ? BigDecimal.valueOf(value.longValue()) : new BigDecimal(value.toString());
		// Each step is a power of ten or five times one, so the division is exact; TEN with
		// HALF_UP on -15 gives -1.5, then -2, then -20.
		BigDecimal steps = decimal.divide(step).setScale(0, mode.toMathMode());
		BigDecimal rounded = steps.multiply(step);
		if (whole) {
			return Long.valueOf(rounded.longValue());
		}
		return Double.valueOf(rounded.doubleValue());
	}
}
