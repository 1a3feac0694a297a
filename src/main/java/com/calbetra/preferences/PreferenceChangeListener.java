package com.calbetra.preferences;

/**
 * Hears of the changes to a {@link Preferences} store.
 */
public interface PreferenceChangeListener {

	/**
	 * Called after the preference named key has changed.
	 * @param newValue the new value, null if the preference was removed
	 */
	void onChanged(String key, Object newValue);
}
