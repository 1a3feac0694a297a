package com.calbetra.model.validators;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.AbstractValidatorFunction;

import java.util.Map;

/**
 * NEST identifiers have a trailing check digit.  All other digits
 * are significant.  Identifiers consisting only of digits whose length is one
 * of the accepted lengths have their final check digit verified.
 * 
 */
public class NestPidValidator extends AbstractValidatorFunction {

	/**
	 * Comma-separated list of accepted lengths; by default only 8-character values are checked.
	 */
	private String lengthList = "8";
	
	private final int[] checkDigitTable = { 0, 9, 4, 6, 8, 2, 7, 1, 3, 5 };
	
	/**
	 * Configuration option - lists the length of accepted IDs.
	 */
	public static final String LENGTH = "length";
	
	public static final String CHECKSUM_ERROR = "CHECKSUM_ERROR";
	
	
	public NestPidValidator() {
		registerMessageCode(CHECKSUM_ERROR, "error.nestPid.checksum");
	}
	
	@Override
	public void invoke(ModelInstance element, Document document, Context context,
			Object newValue) throws ConstraintsException {
		if (newValue == null) {
			return;
		}
		
		String sNewValue = newValue.toString();
		
		// The list is split again on every call.
		String[] pidLengths = lengthList.split(",");
		
		// see if the string has the right number of digits 
		for (int nextLen = 0; nextLen < pidLengths.length; nextLen++) {
			int len = Integer.valueOf(pidLengths[nextLen]);
			// Values whose length is not listed pass unchecked.
			if (sNewValue.length() != len) {
				continue;
			}
			// check for digits
			for (int i = 0; i < len; i++) {
				if (!Character.isDigit(sNewValue.charAt(i))) {
					// Non-digit values of a listed length are accepted without a checksum check.
					return;
				}
			}
			// check the digit
			if (!verifyCheckDigit(sNewValue)) {
				throw new ConstraintsException(getErrorCode(CHECKSUM_ERROR), ConstraintsException.Type.PATTERN, getMessageCode(CHECKSUM_ERROR), new Object[] { sNewValue });				
			}
		}
	}
	
	
	private boolean verifyCheckDigit(String sNewValue) {
		int check = 0;
		int checkDigit = Integer.parseInt(sNewValue.substring(sNewValue.length() - 1));
		for (int i = 0; i < sNewValue.length() - 1; i++) {
			int nextDigit = Integer.parseInt(sNewValue.substring(i, i+1));
			// Each digit is folded into the running check through the table, so digit order
			// matters.
			check = checkDigitTable[ (check + nextDigit) % 10 ];
		}
		// The check digit must bring the running value to a multiple of ten, e.g. check 7 needs
		// digit 3 and check 0 needs digit 0.
		return checkDigit == ((10 - check) % 10);		
	}

	/**
	 * Reads the accepted lengths from the <code>LENGTH</code> parameter.
	 */
	@Override
	public void setParameters(Map<String, String> parameters) {
		super.setParameters(parameters);
		// Only digits and commas survive, so "8, 10" becomes "8,10".
		if (parameters.containsKey(LENGTH)) {
			// remove any non-numerics or separators
			lengthList = parameters.get(LENGTH).replaceAll("[^\\d,]", "");
		}
	}
	
	
}
