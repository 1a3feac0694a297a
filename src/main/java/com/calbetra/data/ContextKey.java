package com.calbetra.data;

import com.calbetra.text.DataUtils;

import java.io.Serializable;

/**
 * A composite key consisting of an identifier and a {@link Context immutable
 * context}.
 *
 */
public class ContextKey implements Serializable {

	private static final long serialVersionUID = 2079350385792341010L;

	private Context context;

	private String id;

	public ContextKey(Context context, String id) {
		// Nulls are rejected up front so that equals and hashCode can use both fields without
		// checks.
		if (context == null) {
			throw new NullPointerException("context");
		}
		if (id == null) {
			throw new NullPointerException("id");
		}
		this.context = context;
		this.id = id;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Id and context are joined with no separator.
		return this.id + this.context;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other instanceof ContextKey) {
			ContextKey key2 = (ContextKey) other;
			// Context equality follows the context's own equals; MapContext, for one, compares
			// attribute maps.
			return this.id.equals(key2.id) && this.context.equals(key2.context);
		}
		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return DataUtils.hashCodeOf(this.id, this.context);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return this.context;
	}

}
