/*
 * Supplies the Database objects of a version by name through the Registry interface.
 * DefaultRegistry builds each database's folder path from the BuildContext's db path and caches
 * the instance, so repeated calls with one name return the same object.
 */
package com.calbetra.core;

import com.calbetra.db.Database;

import java.util.HashMap;
import java.util.Map;

/**
 * The registries through which a version provides its databases.
 */
public final class DbRegistries {

	private DbRegistries() {
	}

	/**
	 * Gives the databases of one version by name.
	 */
	public interface Registry {

		public Database getDatabase(String name);
	}

	/**
	 * Finds each database under the version's db path, one folder per name: database "rates" of
	 * version "sample" is at "/configsample/db/rates/". A database is made once and kept.
	 */
	public static class DefaultRegistry implements Registry {

		private final BuildContext version;
		/**
		 * Read and written only inside the synchronized getDatabase, so concurrent first requests
		 * for one name still create a single instance.
		 */
		private final Map<String, Database> databases = new HashMap<String, Database>();

		public DefaultRegistry(BuildContext version) {
			this.version = version;
		}

		/**
		 * Null for a null name.
		 */
		@Override
		public synchronized Database getDatabase(String name) {
			if (name == null) {
				return null;
			}
			Database database = databases.get(name);
			if (database == null) {
				// The trailing slash marks the path as a folder. The db path is read from the
				// version on each first request rather than at construction.
				database = new Database(name, version.getDbPath() + "/" + name + "/");
				databases.put(name, database);
			}
			return database;
		}

		@Override
		public String toString() {
			return "databases of version " + version.getVersion() + " at " + version.getDbPath();
		}
	}
}
