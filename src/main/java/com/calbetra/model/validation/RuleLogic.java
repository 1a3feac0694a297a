/*
 * Tags a validation finding with how its rule was decided, STANDARD or COMPOSITE.
 */
package com.calbetra.model.validation;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * How a broken rule was decided.
 */
public interface RuleLogic {

	/**
	 * Tells whether the finding came from the rule's target value or from its condition alone.
	 */
	Type getRuleLogic();

	/**
	 * The XmlEnumValue strings are the spellings of the rules' logicType attribute. STANDARD rules
	 * are broken by their own target value; a COMPOSITE rule is decided by its condition alone, so
	 * it is reported (displayed) whatever its target holds, and always with its own message.
	 */
	@XmlType(name = "ruleLogicType")
	public static enum Type {
		@XmlEnumValue("standard")
		STANDARD,
		@XmlEnumValue("composite")
		COMPOSITE
	}
}
