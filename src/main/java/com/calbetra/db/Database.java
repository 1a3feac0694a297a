/*
 * Holds a database's name and resource path. DbRegistries creates and caches these per name, and
 * toString shows both, as in "rates (/configsample/db/rates/)".
 */
package com.calbetra.db;

/**
 * A database of a version: a named set of resources found under the version's db path.
 */
public class Database {

	private final String name;
	private final String path;

	/**
	 * @param name the name the database is looked up by
	 * @param path its classpath resource path, for example "/configsample/db/rates/"
	 */
	public Database(String name, String path) {
		this.name = name;
		this.path = path;
	}

	@Override
	public String toString() {
		return name + " (" + path + ")";
	}
}
