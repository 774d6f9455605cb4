package com.ixdavan.mmid.MobileSDK;

/**
 * Ixdavan class that holds audio sample data along with
 *  format info.
 */
public class GNSampleBuffer
{
    /**
     * bytesPerSample here counts all channels of one frame: 2 for mono, 4 for stereo.
     */
    byte [] samples;
    int numChannels;
    int sampleRate;
    int bytesPerSample;
    protected long bufferStartTime ;
    /**
     * Constructor.
     *
     * @param samples input audio samples in stereo or mono (single channel) 16-bit
     *      linear format.
     * @param bytesPerSample 16-bit linear PCM audio samples are used so should be 2 * numChannels
     * @param numChannels must be 1 or 2 for mono or stereo samples
     * @param sampleRate supported sample rates are 8000, 11025, 16000, 22050, 24000, 32000, 44100 or 48000.
     */
    public GNSampleBuffer(byte [] samples, int bytesPerSample, int numChannels, int sampleRate)
    {
        super();
        this.samples = samples;
        this.bytesPerSample = bytesPerSample;
        this.numChannels = numChannels;
        GNAssert.Assert( (this.numChannels == 1 || this.numChannels ==2) , "numChannels must be 1 or 2");
        // Accepts 2 bytes with mono, or 4 bytes for any channel count.
        GNAssert.Assert( (this.bytesPerSample == 2 && this.numChannels == 1) || this.bytesPerSample == 4, "16-bit PCM is required");

        // Any rate outside this list fails the assert.
        switch(sampleRate)
        {
        case 8000:
        case 11025:
        case 16000:
        case 22050:
        case 24000:
        case 32000:
        case 44100:
        case 48000:
            break;
        default:
            GNAssert.Assert(false, "unsupperted sample rate: "+sampleRate);
        }
        this.sampleRate = sampleRate;

        // -1 means the recording start time is unknown.
        this.bufferStartTime = -1 ;
    }

    /**
     * Constructor.
     *
     * @param samples input audio samples in stereo or mono (single channel) 16-bit
     *      linear format.
     * @param numChannels must be 1 or 2 for mono or stereo samples
     * @param sampleRate supported sample rates are 8000, 11025, 16000, 22050, 24000, 32000, 44100 or 48000.
     */
    public GNSampleBuffer(byte [] samples, int numChannels, int sampleRate)
    {
        // Derives bytes per frame from the channel count; stereo gives 4.
        this(samples, 2 * numChannels, numChannels, sampleRate);
        this.bufferStartTime = -1 ;
    }

    protected GNSampleBuffer(byte [] inputSamples, int inputNumChannels,
 							 int inputSampleRate, long bufferStartTime)
    {
        this(inputSamples, 2 * inputNumChannels, inputNumChannels, inputSampleRate);
        // Used for streamed queries to pass the estimated elapsed-realtime start of the block.
        this.bufferStartTime = bufferStartTime;
    }
    public byte [] getSamples() {
        return samples;
    }
    
    int getNumChannels() {
        return numChannels;
    }
    
    int getSampleRate() {
        return sampleRate;
    }
    
    int getBytesPerSample() {
        return bytesPerSample;
    }
}
