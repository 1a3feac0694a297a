package com.calbetra.wizard;

import com.calbetra.model.action.ModelActionResult;
import com.calbetra.format.ToStringFormatter;

/**
 * Immutable outcome of one wizard operation. Every field is set once in the constructor and has no
 * setter.
 */
public class BasicWizardResponse implements WizardResponse {
	private String currentStateId;
	private ModelActionResult modelResponse;
	private boolean success;
	
	/**
	 * @param currentStateId id of current wizard state for this document
	 * @param modelResponse model action response, or null if none
	 * @param success true if the submitted action was successful, false otherwise
	 */
	public BasicWizardResponse(String currentStateId, ModelActionResult modelResponse, boolean success)
	{
		this.currentStateId = currentStateId;
		this.modelResponse = modelResponse;
		this.success = success;
	}

	@Override
	public String getCurrentStateId()
	{
		return this.currentStateId;
	}
	
	@Override
	public ModelActionResult getModelResponse()
	{
		return this.modelResponse;
	}

	@Override
	public boolean isSuccess()
	{
		return this.success;
	}
	
	/**
	 * No state id, no model response, and reports failure.
	 */
	public static BasicWizardResponse empty()
	{
		return new BasicWizardResponse(null, null, false);
	}
	
	/**
	 * Reports success for the given state with no model response.
	 */
	public static BasicWizardResponse ofStateId(String currentStateId)
	{
		return new BasicWizardResponse(currentStateId, null, true);
	}

	@Override
	public String toString()
	{
		return ToStringFormatter.format(this, new Object[]{"currentStateId", this.currentStateId, "modelResponse", this.modelResponse, "success", Boolean.valueOf(this.success)});
	}
}
