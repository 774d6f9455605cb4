/*
 * Gives each test a freshly initialised GNConfig aimed at a local StandInWebService, runs
 * Robolectric's main looper until an asynchronous listener result arrives, and builds repeatable
 * 16-bit PCM audio, slices of it and WAV files. freshConfig has to come before startWebService,
 * because startWebService writes the service's host and port into the config it is given.
 * feedMicrophone and failMicrophone replace the shadow AudioRecord source for the whole process,
 * so the last call made wins.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import com.ixdavan.standin.StandInWebService;

/**
 * Helpers the tests share: a fresh default config per test, waiting for a listener's result, and
 * made-up music.
 */
class GNTestSupport {
	static final String CLIENT_ID = "12345-ABCDEF";

	/** GNConfig keeps its default config and registration state in statics; each test starts anew. */
	static GNConfig freshConfig(String clientId) throws Exception {
		for (String name : new String[] { "defaultConfig", "registerResultPending", "registerInvalidClientIdFailure" }) {
			Field field = GNConfig.class.getDeclaredField(name);
			field.setAccessible(true);
			// Boolean statics go back to false and all others to null; if GNConfig renames one of
			// these fields, getDeclaredField throws NoSuchFieldException and every test fails in
			// setup.
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		}
		return GNConfig.init(clientId, RuntimeEnvironment.getApplication());
	}

	/** Points the config at a stand-in web service started for it. */
	static StandInWebService startWebService(GNConfig config, String... clientIds) throws Exception {
		StandInWebService service = new StandInWebService(clientIds);
		config.setProtectedProperty("webservices.hostname", service.start());
		config.setProtectedProperty("webservices.httpsenabled", "0");
		return service;
	}

	/** Runs the main looper until the listener has put its result, for at most a minute. */
	static <T> T await(AtomicReference<T> result) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// After the minute this returns null rather than throwing, so a missing result shows up as
		// a failed assertion or a NullPointerException in the caller; the short sleep gives
		// background threads time to post to the looper.
		while (result.get() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return result.get();
	}

	/** Runs the main looper for a while, for results that should not come. */
	static void idle() throws InterruptedException {
		// Roughly 200 ms of looper runs; this cannot prove that nothing will arrive, only that
		// nothing arrived in that window.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Runs a search operation and waits for its result. */
	static GNSearchResult search(Consumer<GNSearchResultReady> operation) throws InterruptedException {
		AtomicReference<GNSearchResult> result = new AtomicReference<>();
		// The method reference works as a GNSearchResultReady, so that interface has a single
		// method that takes a GNSearchResult.
		operation.accept(result::set);
		return await(result);
	}

	/** AudioRecord reads the PCM once through; the returned counter holds the bytes read so far. */
	static int[] feedMicrophone(byte[] pcm) {
		// A one-element array lets the anonymous source advance the position, and lets the caller
		// check how much of the PCM was consumed.
		int[] position = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Once the PCM is used up, reads return 0 rather than an error code.
				int n = Math.min(size, pcm.length - position[0]);
				System.arraycopy(pcm, position[0], data, offset, n);
				position[0] += n;
				return n;
			}
		});
		return position;
	}

	/** AudioRecord reads fail with ERROR_INVALID_OPERATION. */
	static void failMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
	}

	/**
	 * 16-bit little-endian PCM of made-up music: notes of random pitch with three harmonics and
	 * a little noise, the same for the same seed, rate and channel count.
	 */
	static byte[] music(long seed, double seconds, int rate, int channels) {
		// Noise uses the negated seed so it is repeatable but separate from the note choices; seed
		// 0 gives both generators the same seed.
		Random random = new Random(seed), noise = new Random(-seed);
		int frames = (int) (seconds * rate);
		// Two bytes per sample per channel, for example 6.5 s at 8000 Hz mono gives 52000 frames
		// and 104000 bytes.
		ByteBuffer pcm = ByteBuffer.allocate(frames * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
		double pitch = 0, phase = 0;
		int noteEnd = 0, noteStart = 0;
		for (int i = 0; i < frames; i++) {
			if (i >= noteEnd) {
				noteStart = i;
				// Each note lasts 0.12 to 0.37 s, which at 8000 Hz is 960 to 2960 frames.
				noteEnd = i + (int) (rate * (0.12 + random.nextDouble() * 0.25));
				pitch = 150 + random.nextDouble() * 600;
			}
			// Phase keeps accumulating across note changes, so the waveform does not jump when the
			// pitch changes.
			phase += 2 * Math.PI * pitch / rate;
			double t = (double) (i - noteStart) / rate;
			// The envelope rises linearly to 1 over the first 20 ms (t·50 reaches 1 at t = 0.02)
			// and then decays as e^(-3t).
			double envelope = Math.min(1, t * 50) * Math.exp(-t * 3);
			double v = envelope * (Math.sin(phase) + 0.5 * Math.sin(2 * phase) + 0.3 * Math.sin(3 * phase))
					+ 0.01 * noise.nextGaussian();
			// The harmonics sum to at most 1.8, so the peak is about 21600 before noise; the clamp
			// only matters for noise spikes.
			short sample = (short) Math.max(-32768, Math.min(32767, v * 12000));
			// The same sample is written to every channel, interleaved frame by frame.
			for (int c = 0; c < channels; c++)
				pcm.putShort(sample);
		}
		return pcm.array();
	}

	/**
	 * The start offset is rounded down to an even byte, so it lands on a 16-bit sample (for
	 * example 1.0 s at 16000 bytes/s gives offset 16000); the length is not rounded, and arraycopy
	 * throws if the slice runs past the end.
	 */
	static byte[] slice(byte[] pcm, double fromSeconds, double seconds, int bytesPerSecond) {
		byte[] part = new byte[(int) (seconds * bytesPerSecond)];
		System.arraycopy(pcm, (int) (fromSeconds * bytesPerSecond / 2) * 2, part, 0, part.length);
		return part;
	}

	static File writeWav(File file, byte[] pcm, int rate, int channels) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte PCM WAV header: the RIFF size is 36 plus the data, the fmt chunk is 16 bytes
		// with format 1, the byte rate is rate·2·channels, the block align is 2·channels, and
		// samples are 16 bits.
		header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * 2 * channels)
				.putShort((short) (2 * channels)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			out.write(pcm);
		}
		return file;
	}
}
