/*
 * Callback for searches and recognitions; Example prints each result it receives.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * Receives the result of a search or recognition operation.
 */
public interface GNSearchResultReady
{
	public void GNResultReady(GNSearchResult result);
}
