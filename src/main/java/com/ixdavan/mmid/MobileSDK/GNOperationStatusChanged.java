/*
 * The Listener in GNRecognitionTest implements this beside GNSearchResultReady to record LISTENING
 * and the other phases.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * A result listener that also implements this interface receives the operation's status updates.
 */
public interface GNOperationStatusChanged
{
	public void GNStatusChanged(GNStatus status);
}
