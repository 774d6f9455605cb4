package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

/**
 * Holds native state made in the constructor. release must be called to free it, and
 * detectTransition must not be called after release.
 */
class GNTransitionDetector 
{
	static
	{
		// the native library name carries the library version as suffix
		String suffixVersion = GNVersion.GNLibraryVersion;

		if( suffixVersion.length() != 0)
		{
			suffixVersion = "." + suffixVersion;
		}
		System.loadLibrary("gntransition_detector"+ suffixVersion);
	}

	// internal error numbers
	enum TD_error 
	{
		TD_Success,
		TD_error,
		TD_NullPtr,
		TD_FailedMalloc,
		TD_Underflow
	};

	private native int create(short channels, int sampleRate, int sampleSize, int inBufferSize);
	private native int detect(byte[] pcmSampledata, int bufferSize);

	private native void destroy();

	GNTransitionDetector(GNAudioConfig audioConfig)
	{	
		short channels = (short)audioConfig.numChannels;
		// 4096 frames of all channels. For example, stereo 16-bit audio gives 4096 × 2 × 2 = 16384
		// bytes.
		int bufferSize = 4096 * channels * audioConfig.bytesPerSample;
		
		int tdRetVal = create(channels, audioConfig.sampleRate, audioConfig.bytesPerSample, bufferSize);

		// map the native return code to the internal error enum
		TD_error errorCode;
		
		switch (tdRetVal)
		{
		case 0:
			errorCode = TD_error.TD_Success;
			break;
		case 1:
			errorCode = TD_error.TD_error;
			break;
		case 2:
			errorCode = TD_error.TD_NullPtr;
			break;
		case 3:
			errorCode = TD_error.TD_FailedMalloc;
			break;
		case 4:
			errorCode = TD_error.TD_Underflow;
			break;
		// Codes not known here are treated as a generic error.
		default:
			errorCode = TD_error.TD_error;
			break;
		}
		
		// A failed create is only logged. The object is still built and later detect calls go to
		// the native library anyway.
		if (errorCode != TD_error.TD_Success)
		{
			Log.e("Transition detector init",errorCode.toString());
		}
    }


	// routine to send audio samples from audio source to the transition detector library
	protected boolean detectTransition(byte[] pcmSamples)
	{
		// Only a native result of 1 counts as a transition. Error codes read as no transition.
		int tdRetVal = detect(pcmSamples, pcmSamples.length );

		if ( tdRetVal == 1 )
			return true;
		else 
			return false;
	}


	// routines for cleanup native structures and memory
	protected void release()
	{
		destroy();
	}
}
