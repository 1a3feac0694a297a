package com.calbetra.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * What a value node does when a new value breaks one of its constraints. "Adjust" applies the
 * replacement proposed by the constraint (a truncated text, a bound of a range); "restore" keeps
 * the previous value.
 */
@XmlType(name = "constraintsViolationBehaviorType")
@XmlEnum
public enum ConstraintsViolationBehavior {

	/** The value is left as it is and the violation is reported as suppressed. */
	DO_NOTHING,

	/** The proposed replacement is applied; without one, the previous value is restored. */
	ADJUST_OR_RESTORE,

	/** The proposed replacement is applied; without one, the value is cleared. */
	ADJUST_OR_SET_NULL,

	/** The previous value is restored. */
	RESTORE_PREVIOUS,

	/** The value is cleared. */
	SET_NULL
}
