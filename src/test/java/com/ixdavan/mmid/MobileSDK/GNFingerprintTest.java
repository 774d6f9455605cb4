/*
 * Exercises the four fingerprint-only operations: stream and file fingerprints from PCM buffers,
 * file fingerprints from WAV, MP3 and AAC files, and stream fingerprints from the shadowed
 * microphone. Each helper wraps one operation, waits through GNTestSupport.await and returns the
 * result, so tests read errors and XML directly. Counting FP_BLOCK elements shows how many blocks
 * a query built.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class GNFingerprintTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private GNConfig config;

	@Before
	public void setUp() throws Exception {
		config = GNTestSupport.freshConfig(GNTestSupport.CLIENT_ID);
	}

	@After
	public void tearDown() {
		// Removes any audio source a test gave the shadowed AudioRecord, so the next test starts
		// with none.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Counts non-overlapping matches of regex in text, e.g. FP_BLOCK elements in the XML.
	 */
	private static int count(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	private GNFingerprintResult streamFromPcm(byte[] pcm, int channels, int rate) throws Exception {
		AtomicReference<GNFingerprintResult> result = new AtomicReference<>();
		GNOperations.fingerprintMIDStreamFromPcm(result::set, config, new GNSampleBuffer(pcm, channels, rate));
		return GNTestSupport.await(result);
	}

	private GNFingerprintResult fileFromPcm(byte[] pcm) throws Exception {
		AtomicReference<GNFingerprintResult> result = new AtomicReference<>();
		GNOperations.fingerprintMIDFileFromPcm(result::set, config, new GNSampleBuffer(pcm, 1, 8000));
		return GNTestSupport.await(result);
	}

	private GNFingerprintResult fileFromFile(File file) throws Exception {
		AtomicReference<GNFingerprintResult> result = new AtomicReference<>();
		GNOperations.fingerprintMIDFileFromFile(result::set, config, file.getPath());
		return GNTestSupport.await(result);
	}

	@Test
	public void streamFromPcmSplicesTheClassifierBeforeAudio() throws Exception {
		// 6.5 s of stereo at 44100 Hz yields two stream blocks, and the classifier element must
		// come before the audio element.
		GNFingerprintResult result = streamFromPcm(GNTestSupport.music(1, 6.5, 44100, 2), 2, 44100);
		String xml = result.getFingerprintData();
		assertFalse(result.isFailure());
		assertTrue(xml.contains("Philips"));
		assertTrue(xml.indexOf("<CLASSIFIER") < xml.indexOf("<AUDIO>"));
		assertEquals(2, count(xml, "\n<FP_BLOCK TYPE=\"GNFPALG_1\">[0-9a-f]+</FP_BLOCK>"));
		// the same audio gives the same fingerprint whatever its channel count
		assertEquals(xml, streamFromPcm(GNTestSupport.music(1, 6.5, 44100, 1), 1, 44100).getFingerprintData());

		// With one block required, 3.5 s at 8000 Hz is enough and gives a single block.
		config.setProperty("content.musicid.querypreference.minfingerprintblockrequired", "1");
		assertEquals(1, count(streamFromPcm(GNTestSupport.music(1, 3.5, 8000, 1), 1, 8000).getFingerprintData(), "<FP_BLOCK"));
	}

	@Test
	public void streamFromPcmRefusesTooLittleAudioAndSilence() throws Exception {
		// 5 s is refused with error 3000 and no XML, while 6.5 s was accepted above.
		GNFingerprintResult tooShort = streamFromPcm(GNTestSupport.music(1, 5, 8000, 1), 1, 8000);
		assertEquals(3000, tooShort.getErrCode());
		assertNull(tooShort.getFingerprintData());

		// With audio checking on, 7 s of zeros (7 × 16000 bytes of 8000 Hz 16-bit mono) is refused
		// with 3003.
		config.setProperty("audioChecking", "1");
		GNFingerprintResult silence = streamFromPcm(new byte[7 * 16000], 1, 8000);
		assertEquals(3003, silence.getErrCode());
	}

	@Test
	public void fileFromPcmNeedsTwentySeconds() throws Exception {
		// A file fingerprint needs 20 s: at 8000 Hz 16-bit mono that is 20 × 16000 = 320000 bytes,
		// and 19 s gives the 304000 the message reports. Success yields one GNFPALG_7 block.
		GNFingerprintResult result = fileFromPcm(GNTestSupport.music(2, 20, 8000, 1));
		assertFalse(result.isFailure());
		assertEquals(1, count(result.getFingerprintData(), "<FP_BLOCK TYPE=\"GNFPALG_7\">[0-9a-f]+</FP_BLOCK>"));
		assertFalse(result.getFingerprintData().contains("Philips"));

		GNFingerprintResult tooShort = fileFromPcm(GNTestSupport.music(2, 19, 8000, 1));
		assertEquals(3000, tooShort.getErrCode());
		assertEquals("Not enough audio in input stream.  Need at least 320000 bytes of pcm samples, got 304000 bytes",
				tooShort.getErrMessage());
	}

	@Test
	public void fileFromWavMp3AndAac() throws Exception {
		// A 22 s stereo WAV at 22050 Hz is fingerprinted directly; ffmpeg then re-encodes it so
		// MP3 and M4A input take the same operation.
		File wav = GNTestSupport.writeWav(tmp.newFile("track.wav"), GNTestSupport.music(3, 22, 22050, 2), 22050, 2);
		GNFingerprintResult fromWav = fileFromFile(wav);
		assertFalse(fromWav.getErrMessage(), fromWav.isFailure());
		assertTrue(fromWav.getFingerprintData().contains("<FP_BLOCK TYPE=\"GNFPALG_7\">"));

		// ffmpeg must be on the PATH, and its exit code must be 0 before the encoded file is used.
		for (String name : new String[] { "track.mp3", "track.m4a" }) {
			File encoded = new File(tmp.getRoot(), name);
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", wav.getPath(), encoded.getPath())
					.inheritIO().start();
			assertEquals(0, ffmpeg.waitFor());
			GNFingerprintResult result = fileFromFile(encoded);
			assertFalse(name + ": " + result.getErrMessage(), result.isFailure());
			assertTrue(result.getFingerprintData().contains("<FP_BLOCK TYPE=\"GNFPALG_7\">"));
		}

		// A 5 s WAV is too short, a missing file is reported by name, and a text file is an
		// unsupported format; the last two carry code 3000.
		GNFingerprintResult shortWav = fileFromFile(
				GNTestSupport.writeWav(tmp.newFile("short.wav"), GNTestSupport.music(3, 5, 8000, 1), 8000, 1));
		assertEquals("Not enough audio in input stream.", shortWav.getErrMessage());
		GNFingerprintResult missing = fileFromFile(new File(tmp.getRoot(), "missing.wav"));
		assertEquals(3000, missing.getErrCode());
		assertEquals("Could not find missing.wav", missing.getErrMessage());
		GNFingerprintResult text = fileFromFile(tmp.newFile("notes.txt"));
		assertEquals(3000, text.getErrCode());
		assertEquals("Unsupported file format. Please check the file.", text.getErrMessage());
	}

	@Test
	public void streamFromMic() throws Exception {
		byte[] pcm = GNTestSupport.music(4, 6.5, 8000, 1);
		// After the operation, position[0] must equal pcm.length, showing that all the fed audio
		// was read.
		int[] position = GNTestSupport.feedMicrophone(pcm);
		AtomicReference<GNFingerprintResult> result = new AtomicReference<>();
		GNOperations.fingerprintMIDStreamFromMic(result::set, config);
		GNTestSupport.await(result);

		assertFalse(result.get().getErrMessage(), result.get().isFailure());
		assertEquals(pcm.length, position[0]);
		// The mic and PCM paths must give identical XML for the same samples.
		assertEquals(streamFromPcm(pcm, 1, 8000).getFingerprintData(), result.get().getFingerprintData());

		// Reads now fail; the 500 ms sleep lets the recording start before the cancel.
		GNTestSupport.failMicrophone();
		AtomicReference<GNFingerprintResult> failed = new AtomicReference<>();
		GNOperations.fingerprintMIDStreamFromMic(failed::set, config);
		Thread.sleep(500);
		// any cancel stops a recording still running, so a read error that is not seen can't loop on
		GNOperations.cancel((GNFingerprintResultReady) r -> { });
		assertEquals("Error reading audio buffer. No bytes read.", GNTestSupport.await(failed).getErrMessage());
	}
}
