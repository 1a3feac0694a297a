/*
 * Verifies the modulo 11 check digit of a 9-digit UID, which may be preceded by a three-character
 * prefix, and throws a PATTERN error with the context as message argument on a mismatch. Values of
 * other lengths, or with non-digits after the prefix, pass unchecked.
 */
package com.calbetra.model.validators;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.AbstractValidatorFunction;

/**
 * <p>
 * Validate UID numbers: either 12 characters with a three-character prefix,
 * or 9 digits. The last digit is a weighted modulo 11 check digit.
 * </p>
 * 
 */
public class UIDValidator extends AbstractValidatorFunction {

	public static final int LENGTH_WITH_PREFIX = 12;

	public static final int LENGTH_WITHOUT_PREFIX = 9;

	public static final String CHECKSUM_ERROR = "CHECKSUM_ERROR";

	/**
	 * Weights for the first eight digits, by position.
	 */
	private static final int[] weights = new int[] { 5, 4, 3, 2, 7, 6, 5, 4 };
	
	public UIDValidator() {
		registerMessageCode(CHECKSUM_ERROR, "error.uid.checksum");
	}

	@Override
	public void invoke(ModelInstance element, Document doc, Context context, Object newValue)
			throws ConstraintsException {
		if (newValue == null) {
			return;
		}
		String s = newValue.toString();
		if (s.length() != LENGTH_WITH_PREFIX && s.length() != LENGTH_WITHOUT_PREFIX) {
			return;
		}
		if (s.length() == LENGTH_WITH_PREFIX) {
			// The prefix characters are dropped without being checked.
			s = s.substring(3);
		}
		for (int i = 0; i < LENGTH_WITHOUT_PREFIX; i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return;
			}
		}

		int sum = 0;
		for (int i = 0; i < LENGTH_WITHOUT_PREFIX - 1; i++) {
			sum += Character.digit(s.charAt(i), 10) * weights[i];
		}
		// A 1 followed by seven 0s gives sum 5, remainder 5 and check digit 6. A remainder of 0
		// gives check digit 0.
		int mod = sum % 11;
		if (mod != 0) {
			mod = 11 - mod;
		}
		// A computed value of 10 has no single-digit form, so such numbers are always rejected.
		if (mod == 10 || mod != Character.digit(s.charAt(LENGTH_WITHOUT_PREFIX - 1), 10)) {
			throw new ConstraintsException(getErrorCode(CHECKSUM_ERROR),
					ConstraintsException.Type.PATTERN, getMessageCode(CHECKSUM_ERROR),
					new Object[] { context });
		}
	}
}
