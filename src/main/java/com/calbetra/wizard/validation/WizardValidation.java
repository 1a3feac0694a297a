/*
 * Pairs a list of validation rules with the model they belong to; its only behaviour is toString,
 * which shows the rule count and the model's major version.
 */
package com.calbetra.wizard.validation;

import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.validation.ValidationRule;

import java.util.List;

/**
 * A fixed set of validation rules, for example those of a wizard step, of one model.
 */
public class WizardValidation {

	private final List<ValidationRule> rules;
	private final ModelConfiguration model;

	public WizardValidation(List<ValidationRule> rules, ModelConfiguration model) {
		this.rules = rules;
		this.model = model;
	}

	@Override
	public String toString() {
		// A null model is printed as null instead of causing a failure.
		return ToStringFormatter.format(this, "rules", this.rules.size(), "model", this.model != null ? this.model.getMajorVersion() : null);
	}
}
