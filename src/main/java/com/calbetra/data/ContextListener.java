package com.calbetra.data;

/**
 * DefaultContextState calls this only when its active flag actually flips, not on every setActive
 * call.
 */
public interface ContextListener {

	/**
	 * Called when the {@link ContextState#isActive() activity} of a state
	 * changes.
	 */
	void onStateChanged(ContextState state);

}
