package com.calbetra.model.validation;

/**
 * A rule of the validation configuration, as handed to Profile.createWizardValidation.
 */
public interface ValidationRule {
}
