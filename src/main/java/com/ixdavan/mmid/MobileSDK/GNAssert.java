/*
 * The check doesn't depend on JVM assertion flags, and the caller builds the message even when the
 * condition holds.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * Internal assertion that is always on: a false condition throws with the given message.
 */
class GNAssert
{
	static void Assert(boolean condition, String message)
	{
		if (!condition)
			throw new RuntimeException(message);
	}
}
