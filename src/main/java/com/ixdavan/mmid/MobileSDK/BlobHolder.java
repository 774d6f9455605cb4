/*
 * A single mutable field lets a callee hand a byte array back by assignment.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * Holder whose bytes the native code fills.
 */
class BlobHolder {
	public byte[] blob;
}
