/*
 * Callback for fingerprint-only operations; the tests pass AtomicReference::set as one.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * Receives the result of a fingerprint-only operation.
 */
public interface GNFingerprintResultReady
{
	public void GNResultReady(GNFingerprintResult result);
}
