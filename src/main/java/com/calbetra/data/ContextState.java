package com.calbetra.data;

/**
 * Links a context to the source context it came from. DefaultContextState takes the changed
 * attribute to be the one key the source has and the context lacks.
 */
public interface ContextState {

	/**
	 * Returns the source context, which provides useful information about the
	 * context (e.g. the {@link #getChangedAttribute() changed attribute}).
	 */
	Context getSourceContext();

	/**
	 * Returns the context of this state.
	 *
	 * @see #getSourceContext()
	 */
	Context getContext();

	/**
	 * Returns name of the changed attribute.
	 *
	 * @return the attribute that is different between this context and the
	 *         {@link #getSourceContext() source context}, or <code>null</code>
	 *         if there is no source context.
	 */
	String getChangedAttribute();

	/**
	 * Sets the source context.
	 *
	 * @param sourceContext
	 *            the source context
	 */
	void setSourceContext(Context sourceContext);

	/**
	 * Adds a listener.
	 */
	void addListener(ContextListener listener);

	/** @see #addListener(ContextListener) */
	boolean removeListener(ContextListener listener);

	/**
	 * Returns the state of the context.
	 */
	boolean isActive();

	/** @see #isActive() */
	void setActive(boolean value);

}
