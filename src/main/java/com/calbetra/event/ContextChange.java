/*
 * Value object for a single row-context change, stored as a typed entry in ChangeEvent. equals and
 * hashCode cover both fields, so the per-key LinkedHashSet in ChangeEvent keeps one copy of a
 * repeated change.
 */
package com.calbetra.event;

import com.calbetra.data.Context;

import java.util.Collection;
import java.util.Collections;

/**
 * A change of one row context of a table: the row was added, removed, moved or its activation
 * changed. Two changes are equal when they have the same type and context.
 */
public class ContextChange implements Change {

	private final ContextChangeType type;
	private final Context context;

	public ContextChange(ContextChangeType type, Context context) {
		this.type = type;
		this.context = context;
	}

	@Override
	public ContextChangeType getType() {
		return type;
	}

	/**
	 * @return the single row context of this change
	 */
	@Override
	public Collection<Context> getContexts() {
		// Returns a new immutable one-element list on each call.
		return Collections.singletonList(context);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof ContextChange) {
			ContextChange change = (ContextChange) other;
			// The type is compared by reference, which is enough for enum constants; two null
			// contexts count as equal.
			return type == change.type && (context == null ? change.context == null : context.equals(change.context));
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals. A null type throws here, while a null context
		// contributes 0.
		return type.hashCode() * 31 + (context == null ? 0 : context.hashCode());
	}

	@Override
	public String toString() {
		return type + ":" + context;
	}
}
