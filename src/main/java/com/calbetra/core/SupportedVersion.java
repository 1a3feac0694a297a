package com.calbetra.core;

import com.calbetra.app.AppContext;

/**
 * Both overrides only delegate to AbstractVersion, so behaviour matches the superclass.
 */
public class SupportedVersion extends AbstractVersion{

	public SupportedVersion(String key) {
		super(key);
	}

	@Override
	public void attach(AppContext document) {
		super.attach(document);
	}

	@Override
	public void buildDependencies2() {
		super.buildDependencies2();
	}

}
