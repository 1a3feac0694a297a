/*
 * Wraps a version key in an AbstractVersion; attach and buildDependencies only delegate to the
 * superclass.
 */
package com.calbetra.core;

import com.calbetra.progress.ProgressListener;

public class SupportedVersion extends AbstractVersion{

	public SupportedVersion(String key) {
		super(key);
	}

	@Override
	public void attach(ProgressListener document) {
		super.attach(document);
	}

	@Override
	public void buildDependencies() {
		super.buildDependencies();
	}

}
