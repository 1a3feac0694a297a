package com.calbetra.model.type;

import com.calbetra.model.constraints.ValueConstraints;

/**
 * A node holding BOOLEAN values. Booleans have no constraints beyond their type.
 */
public interface IBooleanNode extends ValueConstraints {
}
