/*
 * Raises a UNIQUENESS error when the value entered for a dictionary's key element already
 * identifies a different entry of that dictionary in the document. Elements other than the key
 * element, and a null element, pass unchecked. Lookup failures from the dictionary are logged and
 * the value is accepted.
 */
package com.calbetra.model.validators;

import com.calbetra.data.Context;
import com.calbetra.data.Document;
import com.calbetra.data.GroupException;
import com.calbetra.model.ConstraintsException;
import com.calbetra.model.ContextException;
import com.calbetra.model.ModelDictionary;
import com.calbetra.model.ModelInstance;
import com.calbetra.model.extension.AbstractValidatorFunction;

/**
 * Check to ensure that a dictionary key element is not duplicated in the data.
 *
 */
public class DictionaryKeyUniquenessValidator extends AbstractValidatorFunction {
		
	public static final String ERROR_UNIQUENESS_VIOLATED = "UNIQUENESS";
	
	private ModelDictionary dictionary;
	
	public DictionaryKeyUniquenessValidator(ModelDictionary dictionary) {
		this.dictionary = dictionary;
		// The message code comes from the dictionary, so the uniqueness error wording follows the
		// dictionary passed in.
		this.registerMessageCode(ERROR_UNIQUENESS_VIOLATED, this.dictionary.getUniquenessMessageCode());
	}
	
	@Override
	public void invoke(ModelInstance element, Document doc, Context context, Object object)
			throws ConstraintsException {
		if (element == null || !this.dictionary.getKeyId().equals(element.getId())) {
			return;
		} else {
			// remove the currently changing element from the context lookup 
			// so that existing values do not cause a conflict.
			Context lookupContext = context.withoutAttribute(this.dictionary.getId());
			Context existingContext;
			try {
				existingContext = this.dictionary.getEntryContext(doc, lookupContext, object, false);
				// A match whose context equals the current one is the entry being edited, so it is
				// not a duplicate. The rejected value is the message argument.
				if (existingContext != null && !existingContext.equals(context)) {
					throw new ConstraintsException(getErrorCode(ERROR_UNIQUENESS_VIOLATED), ConstraintsException.Type.UNIQUENESS, new Object[] { object } );
				}
			} catch (ContextException e) {
				getLogger().error("#invoke: error", e);
			} catch (GroupException e) {
				getLogger().error("#invoke: error", e);
			}
		}
		
	}

}
