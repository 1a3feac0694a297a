package com.calbetra.wizard.validation;

import com.calbetra.data.Context;
import com.calbetra.data.Document2;
import com.calbetra.format.ToStringFormatter;
import com.calbetra.model.ModelConfiguration;
import com.calbetra.model.validation.ValidationRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a fixed set of validation rules, for example those of a wizard step, against a document
 * context. A rule counts only where it applies.
 */
public class WizardValidation {

	private final List<ValidationRule> rules;
	private final ModelConfiguration model;

	public WizardValidation(List<ValidationRule> rules, ModelConfiguration model) {
		this.rules = rules;
		this.model = model;
	}

	/**
	 * The rules that apply at the context and are broken there, in the given order.
	 */
	public List<ValidationRule> getBrokenRules(Document2 doc, Context context) {
		List<ValidationRule> broken = new ArrayList<ValidationRule>();
		for (ValidationRule rule : this.rules) {
			if (rule.applies(doc, context) && rule.isBroken(doc, context)) {
				broken.add(rule);
			}
		}
		return broken;
	}

	/**
	 * True when no rule is broken at the context.
	 */
	public boolean isValid(Document2 doc, Context context) {
		return getBrokenRules(doc, context).isEmpty();
	}

	@Override
	public String toString() {
		return ToStringFormatter.format(this, "rules", this.rules.size(), "model", this.model != null ? this.model.getMajorVersion() : null);
	}
}
