/*
 * Lets a function reach a database: binding stores the configuration's version descriptor, and
 * getDatabase looks up, in that descriptor's registry, the database named by the subclass, so it
 * works only after binding.
 */
package com.calbetra.expression;

import com.calbetra.core.BuildContext;
import com.calbetra.db.Database;
import com.calbetra.model.ModelConfiguration;

/**
 * Provides the function with a database looked up through the version descriptor obtained during binding.
 */
public abstract class IDBDependentFunction extends AbstractFunction {

	private BuildContext versionDescriptor;
	
	@Override
	public void bind(ModelConfiguration config) throws IllegalReferenceException {
		// A plain bind also activates the function after binding.
		bindSilently(config, true);
	}
	
	@Override
	public void bindSilently(ModelConfiguration config, boolean activate)
			throws IllegalReferenceException {
		super.bindSilently(config, activate);
		this.versionDescriptor = config.getVersionDescriptor();
	}
	
	protected BuildContext getVersionDescriptor() {
		return versionDescriptor;
	}
	
	protected Database getDatabase() {
		return getVersionDescriptor().getDbRegistry().getDatabase(getDatabaseName());
	}
	
	protected abstract String getDatabaseName();
	
	
}
