/*
 * Names the rounding choices a configuration may give a Rounder, each tied to a
 * java.math.RoundingMode; Rounder.round passes toMathMode to setScale when it rounds the count of
 * steps.
 */
package com.calbetra.rounding;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Which way a value between two steps of a {@link Rounder} goes.
 */
@XmlType(name = "roundingModeType")
@XmlEnum
public enum RoundingMode {

	/** Towards zero: 2.7 and -2.7 give 2 and -2. */
	DOWN(java.math.RoundingMode.DOWN),
	/** Away from zero: 2.1 and -2.1 give 3 and -3. */
	UP(java.math.RoundingMode.UP),
	/** Downwards: 2.7 and -2.1 give 2 and -3. */
	FLOOR(java.math.RoundingMode.FLOOR),
	/** Upwards: 2.1 and -2.7 give 3 and -2. */
	CEILING(java.math.RoundingMode.CEILING),
	/** To the nearest step, halves away from zero (commercial rounding): 2.5 gives 3. */
	HALF_UP(java.math.RoundingMode.HALF_UP);

	/**
	 * Fixed per constant, so only these five modes can be chosen from XML.
	 */
	private final java.math.RoundingMode mode;

	private RoundingMode(java.math.RoundingMode mode) {
		this.mode = mode;
	}

	/**
	 * @return the matching BigDecimal rounding mode
	 */
	public java.math.RoundingMode toMathMode() {
		return mode;
	}
}
