/*
 * Defines the key type for map lookups and its id-based implementation. Equality and hash code
 * rest on the id alone, null ids included, so subclasses with the same id meet in a hash map.
 */
package com.calbetra.forms.fieldlocations;

import com.calbetra.format.ToStringFormatter;

/**
 * The keys under which the field locations map finds its locations. Dialogs, panels and form
 * pages share one id space, so a key is the location id alone.
 */
public final class LocationKeys {

	private LocationKeys() {
	}

	/**
	 * Names one location of the field locations map.
	 */
	public interface LocationKey {

		String getLocationId();
	}

	/**
	 * A key by location id. Keys are equal when their ids are, whatever their class, so a
	 * DialogKey and a LocationIdKey of the same id find the same map entries.
	 */
	public static class LocationIdKey implements LocationKey {

		private final String m_id;

		public LocationIdKey(String id) {
			m_id = id;
		}

		@Override
		public String getLocationId() {
			return m_id;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			// Any LocationIdKey subclass passes this check, so DialogKey and DialogLocation also
			// compare by id.
			if (!(other instanceof LocationIdKey)) {
				return false;
			}
			String otherId = ((LocationIdKey) other).m_id;
			return m_id == null ? otherId == null : m_id.equals(otherId);
		}

		@Override
		public int hashCode() {
			// A null id hashes to 0, matching the null-equals-null rule in equals.
			return m_id == null ? 0 : m_id.hashCode();
		}

		@Override
		public String toString() {
			return ToStringFormatter.format(this, "id", m_id);
		}
	}
}
