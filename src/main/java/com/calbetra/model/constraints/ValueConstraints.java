package com.calbetra.model.constraints;

/**
 * Constraints of a value node, as a value node returns them for a document and context. Value
 * nodes implement this interface, or the more specific one of their value type, themselves.
 */
public interface ValueConstraints extends Constraints {
}
