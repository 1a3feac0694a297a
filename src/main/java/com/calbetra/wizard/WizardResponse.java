package com.calbetra.wizard;

import com.calbetra.model.action.ModelActionResult;

/**
 * Outcome of a wizard operation as seen by its caller.
 */
public interface WizardResponse {
	/** 
	 * @return id of current wizard state for this document
	 */
	public String getCurrentStateId();
	
	/**
	 * @return Model action response, or null if none
	 */
	public ModelActionResult getModelResponse();
	
	/** 
	 * @return true if the submitted action was successful, false otherwise
	 */
	public boolean isSuccess();
}
