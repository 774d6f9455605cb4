/*
 * Plain holder of sample rate, bytes per sample and channel count. One second of audio is their
 * product in bytes, e.g. 8000 × 2 × 2 = 32000 for the stereo session in GNRecognitionTest.
 */
package com.ixdavan.mmid.MobileSDK;

/**
 * Format of the PCM audio handed to GNRecognizeStream or read by GNAudioSourceMic.
 */
public class GNAudioConfig
{
	int sampleRate;
	/** bytes of one channel's sample: 2 for 16-bit PCM */
	int bytesPerSample;
	int numChannels;

	public GNAudioConfig(int sampleRate, int bytesPerSample, int numChannels)
	{
		this.sampleRate = sampleRate;
		this.bytesPerSample = bytesPerSample;
		this.numChannels = numChannels;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getBytesPerSample()
	{
		return bytesPerSample;
	}

	public int getNumChannels()
	{
		return numChannels;
	}
}
