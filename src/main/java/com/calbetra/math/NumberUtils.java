/*
 * Provides static arithmetic, rounding and parsing helpers for Object or Number values. add,
 * subtract, multiply and divide all go through calculate. calculate turns each operand into a
 * Number through operand and toNumber, and uses long arithmetic when both operands are whole and
 * BigDecimal otherwise. It converts a decimal result back to Double. sum folds add over a list,
 * while min, max, round, ceil and countDigits sort values with isWhole.
 */
package com.calbetra.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;

/**
 * Arithmetic and conversions for the numeric values of documents and expressions. Whole numbers
 * are Longs and decimals Doubles, as in the INTEGER and FLOAT value types: a result is a Long
 * while all its operands are whole, otherwise a Double. Decimal arithmetic goes through
 * BigDecimal, so 0.1 + 0.2 gives 0.3.
 * <p>
 * The binary operations share one rule for missing values: two nulls give null, a single null
 * counts as zero. An operand that is not a number gives null.
 */
public final class NumberUtils {

	/**
	 * Used in place of a single null operand, so add(null, 5) gives 5L.
	 */
	private static final Long ZERO = Long.valueOf(0L);

	private enum Operation {
		ADD, SUBTRACT, MULTIPLY, DIVIDE
	}

	private NumberUtils() {
	}

	/** left + right */
	public static Number add(Object left, Object right) {
		return calculate(Operation.ADD, left, right);
	}

	/** left - right */
	public static Number subtract(Object left, Object right) {
		return calculate(Operation.SUBTRACT, left, right);
	}

	/** left * right */
	public static Number multiply(Object left, Object right) {
		return calculate(Operation.MULTIPLY, left, right);
	}

	/**
	 * left / right, always a Double (7 / 2 gives 3.5). A zero or null divisor gives null.
	 */
	public static Number divide(Object left, Object right) {
		return calculate(Operation.DIVIDE, left, right);
	}

	/**
	 * Adds up the values, skipping nulls. Null when there is no value at all or when one of the
	 * values is not a number.
	 */
	public static Number sum(List<?> values) {
		if (values == null) {
			return null;
		}
		Number total = null;
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			Number number = operand(value);
			if (number == null) {
				return null;
			}
			// The first value is normalized so an Integer total becomes a Long: sum([1, null,
			// 2.5]) starts at 1L, skips the null, then add(1L, 2.5) gives 3.5.
			total = total == null ? normalize(number) : add(total, number);
		}
		return total;
	}

	/**
	 * The smaller value. A null value is ignored, so min(null, 3) is 3; both null give null.
	 */
	public static Number min(Number a, Number b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		// On a tie the first argument is returned.
		return compare(a, b) <= 0 ? a : b;
	}

	/**
	 * The larger value. A null value is ignored, so max(null, 3) is 3; both null give null.
	 */
	public static Number max(Number a, Number b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		return compare(a, b) >= 0 ? a : b;
	}

	/**
	 * Rounds to the given number of decimal digits, halves away from zero (commercial rounding):
	 * round(2.345, 2) gives 2.35, round(-2.5, 0) gives -3.0. Negative digits round to tens,
	 * hundreds, ... The decimal form of the value is rounded, not its binary approximation, so
	 * round(1.005, 2) gives 1.01.
	 */
	public static Double round(double value, int digits) {
		// BigDecimal.valueOf rejects NaN and infinities, so these are returned unrounded.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Double.valueOf(value);
		}
		// BigDecimal.valueOf goes through Double.toString, which yields "1.005" rather than the
		// binary expansion; negative digits work the same way, so round(1234.5, -2) gives 1200.0.
		return Double.valueOf(BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue());
	}

	/**
	 * Like {@link #round(double, int)}, but a whole number stays a Long (with non-negative digits
	 * unchanged). Null stays null.
	 */
	public static Number round(Number value, int digits) {
		if (value == null) {
			return null;
		}
		if (isWhole(value)) {
			if (digits >= 0) {
				return Long.valueOf(value.longValue());
			}
			// Rounds to whole tens, hundreds and so on: round(1250L, -2) gives 1300, and
			// round(-1250L, -2) gives -1300.
			return Long.valueOf(BigDecimal.valueOf(value.longValue()).setScale(digits, RoundingMode.HALF_UP).longValue());
		}
		return round(value.doubleValue(), digits);
	}

	/**
	 * The smallest whole number not below the value: 2.1 gives 3.0, -2.9 gives -2.0. A Long stays
	 * as it is; null stays null.
	 */
	public static Number ceil(Number value) {
		if (value == null) {
			return null;
		}
		if (isWhole(value)) {
			return Long.valueOf(value.longValue());
		}
		return Double.valueOf(Math.ceil(value.doubleValue()));
	}

	/**
	 * The next multiple of ten at or above the value: 23 gives 30, 30 stays 30.
	 */
	public static int roundUpToTen(int value) {
		// floorDiv rounds negatives upward as well: -23 gives floorDiv(-14, 10) * 10 = -20.
		return Math.floorDiv(value + 9, 10) * 10;
	}

	/**
	 * Number of digits of the whole part, without sign: 1234 and -1234.56 give 4, 0 gives 1. Null
	 * counts as no digits.
	 */
	public static int countDigits(Number value) {
		if (value == null) {
			return 0;
		}
		if (isWhole(value)) {
			return Long.toString(value.longValue()).replace("-", "").length();
		}
		// toBigInteger truncates, so -1234.56 becomes -1234 and 0.5 becomes 0, which counts as one
		// digit; a NaN or infinite Double makes BigDecimal.valueOf throw NumberFormatException.
		return toBigDecimal(value).toBigInteger().abs().toString().length();
	}

	/**
	 * Reads a value as a number. A Number is returned as it is; a string is parsed as a whole
	 * number, else as a decimal ("12" gives 12L, "2.5" gives 2.5), and a string that is neither
	 * throws NumberFormatException. Null, a blank string and values of other types give null.
	 */
	public static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (!(value instanceof String)) {
			return null;
		}
		String text = ((String) value).trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			// Whole parsing is tried first so "12" stays a Long; "12.0" and "1e3" fall through to
			// Double.
			return Long.valueOf(text);
		} catch (NumberFormatException notWhole) {
			return Double.valueOf(text);
		}
	}

	/**
	 * The value as an int, a decimal truncated toward zero (2.7 gives 2).
	 * @throws NumberFormatException if the value cannot be read as a number (null included)
	 */
	public static int toInt(Object value) {
		// intValue narrows a Long outside the int range and truncates a Double toward zero.
		return requireNumber(value).intValue();
	}

	/**
	 * The value as a long, a decimal truncated toward zero (2.7 gives 2).
	 * @throws NumberFormatException if the value cannot be read as a number (null included)
	 */
	public static long toLong(Object value) {
		return requireNumber(value).longValue();
	}

	private static Number requireNumber(Object value) {
		Number number = toNumber(value);
		if (number == null) {
			throw new NumberFormatException("Not a number: " + value);
		}
		return number;
	}

	private static Number calculate(Operation operation, Object left, Object right) {
		if (left == null && right == null) {
			return null;
		}
		Number l = left == null ? ZERO : operand(left);
		Number r = right == null ? ZERO : operand(right);
		// A string that does not parse, or a value of another type, makes operand return null, and
		// so the whole result is null.
		if (l == null || r == null) {
			return null;
		}
		// Checked before any arithmetic, so 0, 0.0 and a null divisor, which is now ZERO, all give
		// null rather than an ArithmeticException or an infinity.
		if (operation == Operation.DIVIDE && r.doubleValue() == 0.0) {
			return null;
		}
		// Division never takes the long path, so divide(7, 2) reaches BigDecimal and gives 3.5;
		// long sums and products wrap on overflow like plain Java long arithmetic.
		if (operation != Operation.DIVIDE && isWhole(l) && isWhole(r)) {
			long a = l.longValue(), b = r.longValue();
			switch (operation) {
			case ADD:
				return Long.valueOf(a + b);
			case SUBTRACT:
				return Long.valueOf(a - b);
			default:
				return Long.valueOf(a * b);
			}
		}
		double a = l.doubleValue(), b = r.doubleValue();
		if (!isFinite(a) || !isFinite(b)) {
			// BigDecimal has no NaN or infinity
			switch (operation) {
			case ADD:
				return Double.valueOf(a + b);
			case SUBTRACT:
				return Double.valueOf(a - b);
			case MULTIPLY:
				return Double.valueOf(a * b);
			default:
				return Double.valueOf(a / b);
			}
		}
		// Converting through BigDecimal.valueOf makes 0.1 and 0.2 exact decimals, so their sum is
		// 0.3 and converts back to the double 0.3.
		BigDecimal x = toBigDecimal(l), y = toBigDecimal(r);
		switch (operation) {
		case ADD:
			return Double.valueOf(x.add(y).doubleValue());
		case SUBTRACT:
			return Double.valueOf(x.subtract(y).doubleValue());
		case MULTIPLY:
			return Double.valueOf(x.multiply(y).doubleValue());
		default:
			// The MathContext is needed because an exact divide of 1 by 3 would throw
			// ArithmeticException; DECIMAL64 keeps 16 digits and rounds half-even.
			return Double.valueOf(x.divide(y, MathContext.DECIMAL64).doubleValue());
		}
	}

	/**
	 * The operand as a number, or null if it is not one.
	 */
	private static Number operand(Object value) {
		// Catches the parse failure so the public operations report a non-number as null instead
		// of throwing.
		try {
			return toNumber(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isWhole(Number value) {
		// BigInteger, BigDecimal, Float and Double all count as not whole.
		return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
	}

	private static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	private static int compare(Number a, Number b) {
		if (isWhole(a) && isWhole(b)) {
			return Long.compare(a.longValue(), b.longValue());
		}
		// Double.compare orders -0.0 below 0.0 and NaN above every other value.
		return Double.compare(a.doubleValue(), b.doubleValue());
	}

	private static Number normalize(Number value) {
		return isWhole(value) ? (Number) Long.valueOf(value.longValue()) : (Number) Double.valueOf(value.doubleValue());
	}

	private static BigDecimal toBigDecimal(Number value) {
		// Returned as it is, keeping its full precision.
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (isWhole(value)) {
			return BigDecimal.valueOf(value.longValue());
		}
		return BigDecimal.valueOf(value.doubleValue());
	}
}
