/*
 * Declares the single hook that configuration roots implement to derive their working state after
 * unmarshalling.
 */
package com.calbetra.jaxb;

/**
 * A root read from an XML file. initialize is called once the file has been read, before the
 * object is used, to build what the XML does not hold itself (indexes, defaults).
 */
public interface IInitializable {

	public void initialize();
}
