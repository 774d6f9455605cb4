/*
 * Single-method callback, so a lambda can serve as the delegate, as the tests do.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * Receives the buffers an audio source reads; readError is true when no audio could be read.
 */
public interface GNAudioSourceDelegate
{
	public void audioBufferReady(byte[] audioBuffer, boolean readError);
}
