/*
 * Turns audio into fingerprint strings through a native fingerprinting library, and scores audio
 * for noise and loudness. File input goes to DECODERJNI. PCM input is checked, described in a
 * Fingerprint_info_t, and handed to calculateFingerPrint or calculateFingerPrintFromStream. Those
 * two create a native fingerprinter handle, add samples, read the fingerprint and destroy the
 * handle. Results are string arrays: element 0 is the error text, or null on success, and element
 * 1 is the fingerprint or the classifier XML. The error field is instance state, so concurrent
 * calls on one instance can overwrite each other's message.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class FPXJNI {
	/**
	 * Holds the last failure message. Each fingerprint method resets it to null at the start and
	 * returns it as element 0; classifyMIDStreamFromPcm neither reads nor resets it.
	 */
	private String error;

	static {
		try {
			String sdkVersion = "3.3.2.3";
			if (sdkVersion.length() != 0)
				sdkVersion = "." + sdkVersion;
			System.loadLibrary("gnmc_fpx" + sdkVersion);
		} catch (UnsatisfiedLinkError e) {
			Log.e("JNI", "WARNING: Could not load libgnmc_fpx.so");
		}
	}

	FPXJNI() {
		// Runs native setup once per instance; the returned status code is ignored.
		nativeInitialize();
	}

	/**
	 * Maps the per-channel byte width to an encoding code. For example, 4 bytes per frame over 2
	 * channels gives 2, which returns 1 (16-bit). Zero channels throws ArithmeticException.
	 */
	private int getEncodingFromPcm(int numChannels, int bytesPerFrame) {
		int bytesPerSample = bytesPerFrame / numChannels;
		if (bytesPerSample == 2) {
			return 1; // 16 bit linear
		} else if (bytesPerSample == 1) {
			return 2; // 8 bit linear
		} else {
			return 0; // Unknown
		}
	}

	/**
	 * Checks that the file exists and has a type DECODERJNI accepts, then lets DECODERJNI decode
	 * and fingerprint it. Failures return {error, null, null}; success returns {null,
	 * fingerprint}.
	 */
	String[] fingerprintMIDFileFromFile(File file, FPXCallback fpxCallback, GNConfig fpxConfig) {
		error = null;
		DECODERJNI decoder = new DECODERJNI();
		boolean readSuccess = false;

		fpxCallback.fpxDebugMsg("\n<<<<<Decoding " + file.getName() + ">>>>>");

		if (!file.exists()) {
			error = "Could not find " + file.getName();
			fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null, null };
		} else {
			readSuccess = decoder.setSource(file.getAbsolutePath());
		}

		if (!readSuccess) {
			error = "Unsupported file format. Please check the file.";
			fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null, null };
		}

		String fingerprint = decoder.getFingerprint();

		if (null == fingerprint) {

			// Decoder status -10 is reported as too little audio; any other code is put into the
			// message.
			if (decoder.getErrorCode() == -10) {
				error = "Not enough audio in input stream.";
			} else {
				error = "Cannot generate fingerprint. error:" + decoder.getErrorCode();
			}
			fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null, null };
		}

		String[] result = new String[] { getError(), fingerprint };
		GNAssert.Assert(result != null, "results is null");
		return result;
	}

	/**
	 * Reads raw PCM from the stream using the GNFPALG_7 settings. A null stream returns {null,
	 * null} without setting an error.
	 */
	String[] fingerprintMIDFileFromPcm(InputStream pcmStream, int sampleRate, int numChannels, int bytesPerFrame,
			FPXCallback fpxCallback, GNConfig fpxConfig) {
		error = null;
		fpxCallback.fpxDebugMsg("\n<<<<<Fingerprinting pcm file>>>>>");

		String fingerprint = null;

		if (pcmStream != null) {
			Fingerprint_info_t fpInfo = new Fingerprint_info_t();
			fpInfo.alg_name = "GNFPALG_7";
			fpInfo.alg_version = "1.1";
			fpInfo.sample_rate = sampleRate;
			fpInfo.channels = numChannels;
			fpInfo.encoding = getEncodingFromPcm(numChannels, bytesPerFrame);
			fingerprint = calculateFingerPrintFromStream(pcmStream, fpxCallback, fpxConfig, fpInfo);
		}
		return new String[] { getError(), fingerprint };
	}

	String[] fingerprintMIDFileFromPcm(GNSampleBuffer pcmSampleBuffer, FPXCallback fpxCallback, GNConfig fpxConfig) {
		error = null;
		fpxCallback.fpxDebugMsg("Reading pcm stream");
		byte[] pcmData = pcmSampleBuffer.samples;
		int bytesPerSample = pcmSampleBuffer.getBytesPerSample();
		int sampleRate = pcmSampleBuffer.getSampleRate();
		int numChannels = pcmSampleBuffer.getNumChannels();

		double minFpSourceSizeSeconds = 20;
		// minimum number of bytes needed to get query
		int minFpSourceSize = (int) (minFpSourceSizeSeconds * sampleRate * bytesPerSample);

		// The threshold is 20 seconds of sampleRate × bytesPerSample bytes, for example 20 × 44100
		// × 2 = 1,764,000. The channel count does not enter it.
		if (pcmData.length < minFpSourceSize) {
			error = "Not enough audio in input stream.  Need at least " + minFpSourceSize + " bytes of pcm samples, got "
					+ pcmData.length + " bytes";
			fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null };
		}

		String fingerprint = null;

		if (pcmData != null) {
			Fingerprint_info_t fpInfo = new Fingerprint_info_t();
			fpInfo.alg_name = "GNFPALG_7";
			fpInfo.alg_version = "1.1";
			fpInfo.sample_rate = sampleRate;
			fpInfo.channels = numChannels;
			fpInfo.encoding = getEncodingFromPcm(numChannels, bytesPerSample);
			fingerprint = calculateFingerPrint(pcmData, fpxCallback, fpxConfig, fpInfo);
		}

		return new String[] { getError(), fingerprint };
	}

	/**
	 * Fingerprints captured audio in three steps: it enforces a configurable minimum length, keeps
	 * at most the first 15.5 seconds, and picks the algorithm from the audio quality settings.
	 */
	String[] fingerprintMIDStreamFromPcm(GNSampleBuffer pcmSampleBuffer, FPXCallback fpxCallback, GNConfig fpxConfig) {
		// Most information is embedded in the GNSampleBuffer object
		error = null;
		fpxCallback.fpxDebugMsg("\n<<<<<Fingerprinting pcm stream>>>>>");
		byte[] pcmData = pcmSampleBuffer.samples;
		int bytesPerSample = pcmSampleBuffer.getBytesPerSample();
		int sampleRate = pcmSampleBuffer.getSampleRate();
		int numChannels = pcmSampleBuffer.getNumChannels();

		// Determine minimum allowable fingerprint
		int minFpSourceSize = 0;
		// The minfingerprintblockrequired setting picks the minimum: values 1 to 4 give 3.5, 6.5,
		// 9.5 or 12.5 seconds, and any other number gives 15.5. For example, 2 at 44100 Hz with
		// 2-byte samples needs 6.5 × 88200 = 573,300 bytes. A missing or non-numeric value throws
		// NumberFormatException.
		switch (Integer.valueOf(fpxConfig.getProperty("content.musicid.querypreference.minfingerprintblockrequired"))) {
		case 1: {
			int minFpSourceSizeSeconds = 4; // 3.5
			minFpSourceSize = (int) ((minFpSourceSizeSeconds - 0.5) * sampleRate * bytesPerSample);
			break;
		}
		case 2: {
			int minFpSourceSizeSeconds = 7; // 6.5
			minFpSourceSize = (int) ((minFpSourceSizeSeconds - 0.5) * sampleRate * bytesPerSample);
			break;
		}
		case 3: {
			int minFpSourceSizeSeconds = 10; // 9.5
			minFpSourceSize = (int) ((minFpSourceSizeSeconds - 0.5) * sampleRate * bytesPerSample);
			break;
		}
		case 4: {
			int minFpSourceSizeSeconds = 13; // 12.5
			minFpSourceSize = (int) ((minFpSourceSizeSeconds - 0.5) * sampleRate * bytesPerSample);
			break;
		}
		default: {
			int minFpSourceSizeSeconds = 16; // 15.5
			minFpSourceSize = (int) ((minFpSourceSizeSeconds - 0.5) * sampleRate * bytesPerSample);
			break;
		}
		}

		if (pcmData.length < minFpSourceSize) {
			error = "Not enough audio in input stream.  Need at least " + minFpSourceSize + " bytes of pcm samples, got "
					+ pcmData.length + " bytes";
			fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null };
		}

		// Fingerprint max size - 15.5 seconds
		int fpSize = (int) (15.5 * sampleRate * bytesPerSample);

		// Copy fpSize bytes into a new byte[]
		if (pcmData.length > fpSize) {
			// Keeps only the oldest 15.5 seconds, for example 1,367,100 bytes at 44100 Hz with
			// 2-byte samples. Later samples are dropped.
			byte[] temp = new byte[fpSize];
			System.arraycopy(pcmData, 0, temp, 0, fpSize);
			pcmData = temp;
		}

		Fingerprint_info_t fpInfo = new Fingerprint_info_t();
		// GNFPALG_1 stays in place unless the protected audioqualityenabled flag is set.
		fpInfo.alg_name = "GNFPALG_1";

		// set the variant of the GNFPALG_1 algorithm based on the required audio quality
		if (fpxConfig.getProtectedBooleanProperty("audioqualityenabled")) {
			// return the audio quality variant level set through GNConfig (if it exists)
			int level;
			try {
				// A missing or non-numeric audioquality value falls back to level 4.
				level = Integer.valueOf(fpxConfig.getProperty("audioquality"));
			} catch (NumberFormatException nfe) {
				level = 4;
			}

			// set the algorithm accordingly
			switch (level) {
			// Levels 1 and 4, and any unlisted level, select GNFPALG_10. Level 3 selects GNFPALG_9
			// and level 2 selects GNFPALG_4.
			case 4:
				fpInfo.alg_name = "GNFPALG_10";
				break;

			case 3:
				fpInfo.alg_name = "GNFPALG_9";
				break;

			case 2:
				fpInfo.alg_name = "GNFPALG_4";
				break;

			case 1:
				fpInfo.alg_name = "GNFPALG_10";
				break;

			default:
				fpInfo.alg_name = "GNFPALG_10";
				break;
			}
		}

		fpInfo.alg_version = "1.1";
		fpInfo.channels = numChannels;
		fpInfo.encoding = getEncodingFromPcm(numChannels, bytesPerSample);
		fpInfo.sample_rate = sampleRate;

		String fingerprint = null;
		if (pcmData != null) {
			fingerprint = calculateFingerPrint(pcmData, fpxCallback, fpxConfig, fpInfo);
		}

		return new String[] { getError(), fingerprint };
	}

	/**
	 * Scores the samples with the native noise and loudness measures. Unless the audio is
	 * rejected, it returns both scores in classifier XML as types 1001 and 2001.
	 */
	String[] classifyMIDStreamFromPcm(final GNSampleBuffer sampleBuffer, FPXCallback fpxCallback, GNConfig fpxConfig) {
		byte[] data = sampleBuffer.samples;
		// Calc noise and loudness
		int noiseValue = this.nativeGetNoiseLevel(data, data.length, sampleBuffer.sampleRate, sampleBuffer.numChannels);
		int volumeValue = this.nativeGetLoudnessLevel(data, data.length, sampleBuffer.sampleRate,
				sampleBuffer.numChannels);
		// Inverts loudness against 999 and clamps at 0. For example, loudness 30 gives 969, and
		// any loudness above 999 gives 0.
		int inaudibleSuppression = volumeValue > 999 ? 0 : 999 - volumeValue;

		// Check noise and loudness against acceptable levels
		if (fpxConfig.getBooleanProperty("audioChecking")
				&& inaudibleSuppression > 950
				&& noiseValue > 90) {
			// Rejects audio only when audioChecking is true and the audio is both near-silent
			// (over 950) and noisy (over 90).
			Log.e("Unsuitable Audio", Integer.toString(inaudibleSuppression) + "/" + Integer.toString(noiseValue));
			// The rejection message goes straight into element 0 and does not pass through the
			// error field.
			return new String[] { "Audio unsuitable for recognition. Please re-record.", null };
		}

		// Build the audio classifier XML
		String classifierXML = "<CLASSIFIER VERSION=\"1.2\">" + "\n" + "\t"
				+ "<CLASSIFICATION TYPE=\"1001\" APPLY=\"True\">" + Integer.toString(noiseValue) + "</CLASSIFICATION>"
				+ "\n" + "\t" + "<CLASSIFICATION TYPE=\"2001\" APPLY=\"True\">"
				+ Integer.toString(inaudibleSuppression) + "</CLASSIFICATION>" + "\n" + "  " + "</CLASSIFIER>" + "\n  ";

		// On success, element 0 is null and element 1 holds the XML.
		return new String[] { null, classifierXML };
	}

	/**
	 * Feeds the stream to a new native fingerprinter in 4096-byte reads until nativeAddSamples
	 * reports that it is ready. Every exit after creation destroys the handle first.
	 */
	private String calculateFingerPrintFromStream(InputStream inputStream, FPXCallback fpxCallback, GNConfig fpxConfig,
			Fingerprint_info_t fpInfo) {

		long start = System.currentTimeMillis();
		byte[] buffer = null;
		int bytesRead = 0;

		fpxCallback.fpxDebugMsg(nativeGetVersion());
		BlobHolder fpHandleHolder = new BlobHolder();
		if (nativeCreateFingerprinter(fpInfo, fpHandleHolder) != 0) {
			error = "An error occurred while creating the native fingerprinter. Please check the audio format.";
			fpxCallback.fpxDebugMsg(error);
			return null;
		}

		boolean isReady = false;

		// An IOException stops reading and is reported as the error.
		try {
			buffer = new byte[4096];
			bytesRead = 0;

			// End of stream (-1) ends the loop. If the fingerprinter never reported ready, the
			// branch below reports too little audio.
			while ((bytesRead = inputStream.read(buffer, 0, 4096)) > 0) {
				isReady = nativeAddSamples(fpHandleHolder.blob, buffer, bytesRead);
				if (isReady)
					break;
			}
		} catch (IOException e) {
			nativeDestroyFingerprinter(fpHandleHolder.blob);
			error = "Error reading the input stream: " + e.getMessage();
			fpxCallback.fpxDebugMsg(error);
			return null;
		}

		if (!isReady) {
			nativeDestroyFingerprinter(fpHandleHolder.blob);
			error = "Not enough audio in input stream.";
			fpxCallback.fpxDebugMsg(error);
			return null;
		}

		BlobHolder fpDataHolder = new BlobHolder();
		if (nativeGetFingerprint(fpHandleHolder.blob, fpDataHolder) != 0) {
			nativeDestroyFingerprinter(fpHandleHolder.blob);
			error = "An error occurred while getting the fingerprint from the native fpx.";
			fpxCallback.fpxDebugMsg(error);
			return null;
		}

		// Decodes the native bytes with the platform default charset.
		String fingerprint = new String(fpDataHolder.blob);

		fpxCallback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100);
		long fptime = System.currentTimeMillis() - start;
		fpxCallback.fpxDebugMsg("Fingerprint Time: " + fptime);

		nativeDestroyFingerprinter(fpHandleHolder.blob);
		return fingerprint;
	}

	/**
	 * Adds the whole array in one call. Here a false from nativeAddSamples counts as failure,
	 * while the stream path treats false as needing more audio.
	 */
	private String calculateFingerPrint(byte[] pcmData, FPXCallback fpxCallback, GNConfig fpxConfig,
			Fingerprint_info_t fpInfo) {

		long start = System.currentTimeMillis();

		fpxCallback.fpxDebugMsg(nativeGetVersion());

		BlobHolder fpHandleHolder = new BlobHolder();
		if (nativeCreateFingerprinter(fpInfo, fpHandleHolder) != 0) {
			error = "An error occurred while creating the native fingerprinter.";
			fpxCallback.fpxDebugMsg(error);
			return null;
		}

		if (!nativeAddSamples(fpHandleHolder.blob, pcmData, pcmData.length)) {
			nativeDestroyFingerprinter(fpHandleHolder.blob);
			error = "An error occurred while adding samples to the native fpx.";
			fpxCallback.fpxDebugMsg(error);
			return null;
		}

		BlobHolder fpDataHolder = new BlobHolder();
		if (nativeGetFingerprint(fpHandleHolder.blob, fpDataHolder) != 0) {
			nativeDestroyFingerprinter(fpHandleHolder.blob);
			error = "An error occurred while getting the fingerprint from the native fpx.";
			fpxCallback.fpxDebugMsg(error);
			return null;
		}

		String fingerprint = new String(fpDataHolder.blob);

		fpxCallback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100);
		long fptime = System.currentTimeMillis() - start;
		fpxCallback.fpxDebugMsg("Fingerprint Time: " + fptime);

		nativeDestroyFingerprinter(fpHandleHolder.blob);
		return fingerprint;
	}

	/**
	 * Null after a successful fingerprint call; otherwise the last failure message.
	 */
	public String getError() {
		return error;
	}

	public native int nativeInitialize();

	public native void nativeShutdown();

	/**
	 * Creates a fingerprinter and returns its handle in fpHandleHolder.blob, with status 0 meaning
	 * success. Callers pass each handle to nativeDestroyFingerprinter when done.
	 */
	public native int nativeCreateFingerprinter(Fingerprint_info_t info, BlobHolder fpHandleHolder);

	public native String nativeGetVersion();

	public native int nativeGetFingerprint(byte[] fpHandle, BlobHolder fingerprintHolder);

	public native boolean nativeAddSamples(byte[] fpHandle, byte[] pcmData, int pcmLen);

	public native void nativeDestroyFingerprinter(byte[] fpHandle);

	public native int nativeGetNoiseLevel(byte[] pcmData, int pcmLen, int sampleRate, int numChannels);

	public native int nativeGetLoudnessLevel(byte[] pcmData, int pcmLen, int sampleRate, int numChannels);
}
