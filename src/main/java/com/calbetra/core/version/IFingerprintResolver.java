/*
 * Contract for anything that supplies a fingerprint string on request.
 */
package com.calbetra.core.version;

public interface IFingerprintResolver {

	public String getFingerprint();

}
