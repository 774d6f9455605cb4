/*
 * Immutable snapshot handed to GNStatusChanged. All three values are fixed at construction, and
 * the constructor is package-private, so only library code creates one.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * A status update of a running operation: its phase, a message and the percent done.
 */
public class GNStatus
{
	private GNStatusEnum status;
	private String message;
	private int percentDone;

	GNStatus(GNStatusEnum inStatus, String inMessage, int inPercentDone)
	{
		status = inStatus;
		message = inMessage;
		percentDone = inPercentDone;
	}

	public GNStatusEnum getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}
}
