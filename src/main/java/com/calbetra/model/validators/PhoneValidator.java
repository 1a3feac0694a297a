package com.calbetra.model.validators;

import com.calbetra.message.MessageCodes;
import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.AbstractValidatorFunction;

/**
 *
 * Check for valid phone numbers. These numbers should contain at least MIN_LENGTH digits
 * and be no longer than MAX_LENGTH characters.
 *
 */
public class PhoneValidator extends AbstractValidatorFunction {
	
	public static final String TOO_SHORT = "TOO_SHORT";
	public static final String TOO_LONG = "TOO_LONG";
	
	/** The validator requires at least 10 digits. */
	public static final int MIN_LENGTH = 10;
	/** The validator requires no more than 20 characters, separators included. */
	public static final int MAX_LENGTH = 20;
	
	public PhoneValidator() {
		registerMessageCode(TOO_SHORT, MessageCodes.STRING_TOO_SHORT);
		registerMessageCode(TOO_LONG, MessageCodes.STRING_TOO_LONG);
	}

	@Override
	public void invoke(ModelInstance element, Document doc, Context context, Object newValue) throws ConstraintsException {
		if (newValue != null) {
			String phone = newValue.toString();
			// remove anything that does not match a digit for the length check.
			String digits = phone.replaceAll("\\D", "");
			try {

				// check minimal number of digits.
				if (digits.length() < MIN_LENGTH) {
					throw new ConstraintsException(getErrorCode(TOO_SHORT), getMessageCode(TOO_SHORT), new Object[] { MIN_LENGTH });
				}

				// check maximum length of the whole input.
				if (phone.length() > MAX_LENGTH) {
					throw new ConstraintsException(getErrorCode(TOO_LONG), getMessageCode(TOO_LONG), new Object[] { MAX_LENGTH });
				}

			} catch (ClassCastException e) {
				getLogger().error("#invoke: error", e);
			}
		}
	}
	
	
}
