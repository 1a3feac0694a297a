/*
 * Holds a static map of SupportedVersion objects, keyed by each one's getVersion(), that is filled
 * through registerVersion and read through findVersion and listVersions.
 */
package com.calbetra.core;

import com.calbetra.app.AppContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportedVersions {
	private static final Logger LOG = 
			LoggerFactory.getLogger(SupportedVersions.class);
	
	private static Map<String, SupportedVersion> versions = new HashMap<String, SupportedVersion>();

	/**
	 * One try surrounds the whole loop, so any exception other than MissingResourceException skips
	 * the remaining keys and is only logged.
	 */
	public static void registerVersions(String[] versionList){
		String key;
		try{
			for(int i = 0; i < versionList.length; i++){
				key = versionList[i];
				registerVersion(null, new com.calbetra.core.SupportedVersion(key));
			}
		}catch(Exception ex){
			LOG.error("#initialize: error - supportedVersions:{}", versionList, ex);
		}
	}
	
	public static void registerVersion(AppContext appContext, com.calbetra.core.SupportedVersion version){
		try{
			// A repeated version key replaces the earlier entry. If attach or buildDependencies
			// throws MissingResourceException the version is not stored.
			version.attach(appContext);
			versions.put(version.getVersion(), version);
			version.buildDependencies();
		}catch(MissingResourceException ex) {
			// The two-argument remove drops the key only while it still maps to this version, so a
			// failure in attach leaves an earlier entry under the same key in place.
			versions.remove(version.getVersion(), version);
		}
	}
	
	public static SupportedVersion findVersion(String key) {
		// String.valueOf turns a null key into the text "null", so findVersion(null) looks up that
		// string instead of failing.
		return versions.get(String.valueOf(key));
	}
	
	public static List<String> listVersions() {
		List<String> result = new ArrayList<String>();
		for (String key : versions.keySet())
			result.add(key);
		return result;
	}
	
}
