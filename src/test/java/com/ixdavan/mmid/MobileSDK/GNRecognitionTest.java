/*
 * Runs recognition against a StandInWebService that holds one reference, the file fingerprint of a
 * 40 s track. It checks each entry point, the GNRecognizeStream session, its circular buffer and
 * the microphone source. setUp builds a config, starts the service and registers the reference;
 * tearDown stops it and clears the shadowed microphone. Stream results carry the match position
 * within 20 ms, and file results carry none.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import com.ixdavan.standin.StandInWebService;

@RunWith(RobolectricTestRunner.class)
public class GNRecognitionTest {
	/**
	 * 8000 Hz 16-bit mono, so 16000 bytes per second.
	 */
	private static final int BYTES_PER_SECOND = 16000;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private GNConfig config;
	private StandInWebService service;
	private final byte[] track = GNTestSupport.music(21, 40, 8000, 1);

	/** The reference of "Salt and Rope" is the file fingerprint of the whole track. */
	@Before
	public void setUp() throws Exception {
		config = GNTestSupport.freshConfig(GNTestSupport.CLIENT_ID);
		service = GNTestSupport.startWebService(config, GNTestSupport.CLIENT_ID);
		AtomicReference<GNFingerprintResult> reference = new AtomicReference<>();
		GNOperations.fingerprintMIDFileFromPcm(reference::set, config, new GNSampleBuffer(track, 1, 8000));
		service.addReference("T-1001-2", GNTestSupport.await(reference).getFingerprintData());
	}

	@After
	public void tearDown() {
		service.stop();
		ShadowAudioRecord.clearSource();
	}

	private byte[] clip(double from, double seconds) {
		return GNTestSupport.slice(track, from, seconds, BYTES_PER_SECOND);
	}

	/** the clip with each sample in two channels */
	private byte[] stereoClip(double from, double seconds) {
		// Copies each 2-byte mono sample twice: stereo bytes 0–1 and 2–3 both take mono bytes 0–1,
		// since i / 4 * 2 is 0 for i = 0 and 2, and 2 for i = 4 and 6.
		byte[] mono = clip(from, seconds), stereo = new byte[2 * mono.length];
		for (int i = 0; i < stereo.length; i += 2)
			System.arraycopy(mono, i / 4 * 2, stereo, i, 2);
		return stereo;
	}

	/** stream queries ask for the matched position, file queries don't */
	private static void assertSaltAndRope(GNSearchResult result, Double fromSeconds) {
		assertFalse(result.getErrMessage(), result.isFailure());
		GNSearchResponse best = result.getBestResponse();
		assertEquals("T-1001-2", best.getTrackId());
		assertEquals("Harbour Lights", best.getAlbumTitle());
		if (fromSeconds == null)
			assertNull(best.getSongPosition());
		else
			assertEquals(fromSeconds * 1000, Integer.parseInt(best.getSongPosition()), 20);
	}

	@Test
	public void recognizeStreamFromPcm() throws Exception {
		assertSaltAndRope(GNTestSupport.search(l -> GNOperations.recognizeMIDStreamFromPcm(l, config,
				new GNSampleBuffer(clip(12.3, 6.5), 1, 8000))), 12.3);
		// Unrelated audio gets status 9001 instead of an error.
		GNSearchResult other = GNTestSupport.search(l -> GNOperations.recognizeMIDStreamFromPcm(l, config,
				new GNSampleBuffer(GNTestSupport.music(22, 6.5, 8000, 1), 1, 8000)));
		assertEquals(9001, other.getStatusCode());
	}

	@Test
	public void recognizeFileFromPcm() throws Exception {
		// 20 s of audio, as file queries need, and no position is expected.
		assertSaltAndRope(GNTestSupport.search(l -> GNOperations.recognizeMIDFileFromPcm(l, config,
				new GNSampleBuffer(clip(15, 20), 1, 8000))), null);
	}

	@Test
	public void recognizeFileFromFile() throws Exception {
		// A 21 s WAV taken from 10 s on, recognized from disk.
		File wav = GNTestSupport.writeWav(tmp.newFile("clip.wav"), clip(10, 21), 8000, 1);
		assertSaltAndRope(GNTestSupport.search(l -> GNOperations.recognizeMIDFileFromFile(l, config, wav.getPath())), null);
	}

	@Test
	public void recognizeStreamFromMic() throws Exception {
		byte[] pcm = clip(5, 6.5);
		GNTestSupport.feedMicrophone(pcm);
		assertSaltAndRope(GNTestSupport.search(l -> GNOperations.recognizeMIDStreamFromMic(l, config)), 5.0);

		GNTestSupport.failMicrophone();
		AtomicReference<GNSearchResult> failed = new AtomicReference<>();
		GNOperations.recognizeMIDStreamFromMic(failed::set, config);
		Thread.sleep(500);
		// any cancel stops a recording still running, so a read error that is not seen can't loop on
		GNOperations.cancel((GNSearchResultReady) r -> { });
		assertEquals("Error reading audio buffer. No bytes read.", GNTestSupport.await(failed).getErrMessage());
	}

	/** Collects what a streaming session delivers. */
	private static class Listener implements GNSearchResultReady, GNOperationStatusChanged {
		final List<GNStatusEnum> statuses = new ArrayList<>();
		final AtomicReference<GNSearchResult> result = new AtomicReference<>();
		int results;

		@Override
		public void GNResultReady(GNSearchResult r) {
			results++;
			result.set(r);
		}

		@Override
		public void GNStatusChanged(GNStatus status) {
			statuses.add(status.getStatus());
		}

		GNSearchResult next() throws Exception {
			result.set(null);
			return GNTestSupport.await(result);
		}
	}

	@Test
	public void streamingSession() throws Exception {
		// elapsed realtime as on a device some time after boot
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		GNRecognizeStream stream = new GNRecognizeStream(config);
		Listener listener = new Listener();
		// 8000 Hz, 2 bytes, 2 channels: each second is 32000 bytes, which is why the clips come
		// from stereoClip.
		stream.startSession(listener, new GNAudioConfig(8000, 2, 2));

		// the two-block query, once 6.5 s are in
		stream.idNow();
		// idNow with no audio yet only reports LISTENING.
		assertEquals(Arrays.asList(GNStatusEnum.LISTENING), listener.statuses);
		stream.writeBytes(stereoClip(12, 6.5));
		GNSearchResult twoBlocks = listener.next();
		assertSaltAndRope(twoBlocks, 12.0);
		// The adjusted position is the match position plus the audio after it: 12000 + 6500 =
		// 18500 ms, and it grows with the clock, reaching 19500 one second later.
		assertEquals("18500", twoBlocks.getBestResponse().getAdjustedSongPosition());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		assertEquals("19500", twoBlocks.getBestResponse().getAdjustedSongPosition());

		// the one-block query, once 3.5 s are in
		stream.idNow();
		// Eight half-second writes give 4 s, past the 3.5 s that one block needs.
		for (int i = 0; i < 8; i++)
			stream.writeBytes(stereoClip(20 + i * 0.5, 0.5));
		assertSaltAndRope(listener.next(), 20.0);

		// a cancelled request delivers nothing
		stream.idNow();
		stream.writeBytes(stereoClip(30, 1));
		stream.cancelIdNow();
		stream.writeBytes(stereoClip(31, 6));
		GNTestSupport.idle();
		// Still two results: the cancelled request gave none, even after 7 s of audio.
		assertEquals(2, listener.results);

		// a jump from silence to sound clears the buffer
		stream.writeBytes(new byte[2 * BYTES_PER_SECOND]);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		stream.writeBytes(stereoClip(30, 0.5));
		assertEquals(0, stream.circularBuffer.size);

		// After stopSession, idNow and further audio deliver nothing, so the count stays 2.
		stream.stopSession();
		stream.idNow();
		stream.writeBytes(stereoClip(12, 6.5));
		GNTestSupport.idle();
		assertEquals(2, listener.results);
	}

	/** statuses and results of queries still running when the session stops are dropped */
	@Test
	public void stopSessionWhileQueriesRun() throws Exception {
		GNRecognizeStream stream = new GNRecognizeStream(config);
		Listener listener = new Listener();
		stream.startSession(listener, new GNAudioConfig(8000, 2, 1));
		stream.idNow();
		stream.writeBytes(clip(12, 3.5));
		stream.writeBytes(clip(15.5, 3));
		stream.stopSession();
		GNOperationQueue queue = config.getOpQueue();
		// Pumps up to 300 times until nothing is executing or waiting, so any late delivery would
		// already have happened.
		for (int i = 0; i < 300 && !(queue.executing.isEmpty() && queue.waiting.isEmpty()); i++)
			GNTestSupport.idle();
		assertTrue(queue.executing.isEmpty());
		assertEquals(0, listener.results);
	}

	/** a request that times out cancels its query, so the next request runs on its own audio */
	@Test
	public void timedOutRequestCancelsItsQuery() throws Exception {
		GNRecognizeStream stream = new GNRecognizeStream(config);
		Listener listener = new Listener();
		stream.startSession(listener, new GNAudioConfig(8000, 2, 1));
		// 100 lets the first query time out; the loop below waits up to 500 × 10 ms for the
		// timeout result.
		stream.operationTimeOutInterval = 100;
		stream.idNow();
		stream.writeBytes(clip(12, 3.5));
		for (int i = 0; i < 500 && listener.result.get() == null; i++)
			Thread.sleep(10);
		assertEquals("Operation Timeout", listener.result.get().getErrMessage());

		stream.operationTimeOutInterval = 300000;
		stream.idNow();
		stream.writeBytes(clip(20, 3.5));
		// Position 20 rather than 12 shows the timed-out query's audio is not reused, and no ERROR
		// status was sent.
		assertSaltAndRope(listener.next(), 20.0);
		assertFalse(listener.statuses.contains(GNStatusEnum.ERROR));
		stream.stopSession();
	}

	/** once chunks are dropped from the head, the first block is still the buffer's last bytes */
	@Test
	public void circularBufferDropsTheOldestChunks() {
		// Ten writes of two bytes each, with values 0 to 9; the first block is the last four bytes
		// written, 8,8,9,9.
		CircularBuffer buffer = new CircularBuffer(4, 8, 1000);
		buffer.clearBufferTimerCancel();
		for (byte i = 0; i < 10; i++)
			buffer.write(new byte[] { i, i });
		assertArrayEquals(new byte[] { 8, 8, 9, 9 }, buffer.getFirstFpBlock());
	}

	@Test
	public void micSourceHandsBuffersToTheDelegate() throws Exception {
		byte[] pcm = clip(0, 2);
		GNTestSupport.feedMicrophone(pcm);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// The test reads received while the delegate may still be writing, so both sides lock it.
		GNAudioSourceMic mic = new GNAudioSourceMic(new GNAudioConfig(8000, 2, 1), (buffer, readError) -> {
			if (!readError)
				synchronized (received) {
					received.write(buffer, 0, buffer.length);
				}
		});
		mic.startRecording();
		// Polls for up to 10 s until at least the fed PCM has arrived; more may come before the
		// stop.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
			synchronized (received) {
				if (received.size() >= pcm.length)
					break;
			}
		mic.stopRecording();

		synchronized (received) {
			byte[] got = received.toByteArray();
			assertTrue(got.length >= pcm.length);
			// Only the first pcm.length bytes must match, since later reads may add more.
			assertTrue(Arrays.equals(pcm, Arrays.copyOf(got, pcm.length)));
		}
	}

	/** the microphone of micSourceStartsAgain: busy while set, else each read fills the buffer and notes its thread */
	@Implements(AudioRecord.class)
	public static class Microphone {
		static volatile boolean busy;
		static final Set<Thread> readers = ConcurrentHashMap.newKeySet();

		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return 1024;
		}

		@Implementation
		protected int native_setup(Object record, Object attributes, int[] rate, int channelMask, int indexMask, int format,
				int size, int[] session, Parcel attribution, long nativeRecord, int history, int halFlags) {
			// Returning ERROR while busy is what makes the test expect startRecording to throw.
			return busy ? AudioRecord.ERROR : AudioRecord.SUCCESS;
		}

		@Implementation
		protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
			// Every read fills the whole request and records the reading thread, so the set shows
			// how many threads are still reading.
			readers.add(Thread.currentThread());
			return size;
		}
	}

	/** a start after a busy microphone, or right after a stop, reads through a new recorder of its own */
	@Test
	@Config(shadows = Microphone.class)
	public void micSourceStartsAgain() throws Exception {
		AtomicInteger errors = new AtomicInteger();
		GNAudioSourceMic mic = new GNAudioSourceMic(new GNAudioConfig(8000, 2, 1), (buffer, readError) -> {
			if (readError)
				errors.incrementAndGet();
		});
		Microphone.busy = true;
		// A busy microphone makes the start throw, and the next start must still work.
		assertThrows(Exception.class, mic::startRecording);
		Microphone.busy = false;
		mic.startRecording();
		Thread.sleep(100);
		mic.stopRecording();
		mic.startRecording();
		Thread.sleep(100);
		// Clearing after the second start keeps only the threads that read afterwards; a single
		// one means the first recording stopped and the restart reads through one thread.
		Microphone.readers.clear();
		Thread.sleep(200);
		mic.stopRecording();

		assertEquals(1, Microphone.readers.size());
		// Full reads never signal a read error.
		assertEquals(0, errors.get());
	}
}
