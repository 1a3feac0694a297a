package com.calbetra.model.validation;

import com.calbetra.data.Context;
import com.calbetra.data.Document2;

/**
 * A rule of the validation configuration, checked for one document context.
 */
public interface ValidationRule {

	/**
	 * True when the rule's conditions, and those of the rules it is nested in, hold.
	 */
	boolean applies(Document2 document, Context context);

	boolean isBroken(Document2 document, Context context);
}
