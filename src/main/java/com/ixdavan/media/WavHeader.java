package com.ixdavan.media;

/**
 * Plain holder for the values WavHeaderReader decodes from a WAV header.
 */
public class WavHeader {

	public int format;
	public int channels;
	public int sampleRate;
	public int bytesPerSample;
	public int byteRate;
	public int bitsPerSample;
	public int encoding;
	public int headerLength; // offset at which the audio data starts
}
