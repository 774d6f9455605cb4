/*
 * Single entry point the queue calls once it starts the operation.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * An operation that GNOperationQueue starts when a slot is free.
 */
interface GNOperation
{
	public void executeOperation();
}
