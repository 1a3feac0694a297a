/*
 * Verifies the final check digit of a 13-digit value and raises a PATTERN constraint error, with
 * the context as message argument, when it does not match. Null values, values of another length
 * and values containing a non-digit pass without any check.
 */
package com.calbetra.model.validators;

import com.calbetra.math.NumberUtils;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.AbstractValidatorFunction;

/**
 * AHV13 Versichertennummer: verifies the check digit of a 13-digit number.
 * 
 */
public class AHV13Validator extends AbstractValidatorFunction {

	public static final int LENGTH = 13;

	public static final String CHECKSUM_ERROR = "CHECKSUM_ERROR";

	public AHV13Validator() {
		registerMessageCode(CHECKSUM_ERROR, "error.ahv13.checksum");
	}

	@Override
	public void invoke(ModelInstance instance, Document document, Context context, Object newValue)
			throws ConstraintsException {
		if (newValue == null) {
			return;
		}
		String s = newValue.toString();
		if (s.length() != LENGTH) {
			return;
		}
		for (int i = 0; i < LENGTH; i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return;
			}
		}

		// Digits at odd indices 1 to 11 are weighted by three and digits at even indices 0 to 10
		// by one, while index 12 is the check digit itself. For twelve leading 1s the sum is 6*3 +
		// 6 = 24.
		int sum = 0;
		for (int i = 1; i < LENGTH; i += 2) {
			sum += Character.digit(s.charAt(i), 10);
		}
		sum *= 3;
		for (int i = 0; i < LENGTH - 1; i += 2) {
			sum += Character.digit(s.charAt(i), 10);
		}
		char check = sum % 10 == 0 ? '0' : Character.forDigit(NumberUtils.roundUpToTen(sum) - sum, 10);
		if (s.charAt(LENGTH - 1) != check) {
			throw new ConstraintsException(getErrorCode(CHECKSUM_ERROR),
					ConstraintsException.Type.PATTERN, getMessageCode(CHECKSUM_ERROR),
					new Object[] { context });
		}
	}
}
