/*
 * Gives any implementing class logging without a logger field; each call looks the logger up by
 * runtime class, so a subclass logs under its own name.
 */
package com.calbetra.adapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixed into the classes that log: gives each one the slf4j logger named after its class.
 */
public interface AdapterBase {

	default Logger getLogger() {
		return LoggerFactory.getLogger(getClass());
	}
}
