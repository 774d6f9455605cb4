/*
 * Listeners get these through GNStatus.getStatus; GNRecognitionTest sees LISTENING right after
 * idNow.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * Phases an operation reports through GNOperationStatusChanged.
 */
public enum GNStatusEnum
{
	RECORDING,
	FINGERPRINTING,
	WEBSERVICES,
	RECOGNIZING,
	LISTENING,
	ERROR
}
