/*
 * Runs the library end to end on Robolectric. It initializes a GNConfig and points it at a
 * StandInWebService over plain HTTP. It then fingerprints the WAV named by the wav system property
 * so the service holds it under a track id. Next it starts a text search and a file recognition,
 * and pumps the main looper until both callbacks have counted in before stopping the service.
 * Results are only printed; nothing is asserted.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ixdavan.standin.StandInWebService;

/**
 * The README's example: set the library up, search by text, recognize a WAV file and print what
 * comes back. Robolectric is the Android host here, and the library talks to the stand-in web
 * service of stubs/, which the example starts (package code may set the protected properties that
 * point the library at it). Run with: mvn -B test -Dtest=Example -Dwav=song.wav
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String wav = System.getProperty("wav");
		GNConfig config = GNConfig.init("12345-ABCDEF", context);

		StandInWebService service = new StandInWebService("12345-ABCDEF");
		// start() returns the host the service listens on; it must be set before any operation
		// runs so requests go there.
		config.setProtectedProperty("webservices.hostname", service.start());
		config.setProtectedProperty("webservices.httpsenabled", "0");
		// the stand-in knows how a track sounds only from the reference fingerprint its starter adds
		AtomicReference<GNFingerprintResult> reference = new AtomicReference<>();
		// The callback runs on the main thread, so the loop below must pump the looper or
		// reference would stay null forever.
		GNOperations.fingerprintMIDFileFromFile(reference::set, config, wav);
		while (reference.get() == null)
			runMainLooper();
		service.addReference("T-1001-1", reference.get().getFingerprintData());

		AtomicInteger results = new AtomicInteger();
		GNOperations.searchByText(result -> print("text search", result, results), config, "The Paper Lanterns", null, "Salt");
		GNOperations.recognizeMIDFileFromFile(result -> print("recognize " + wav, result, results), config, wav);
		// results arrive on the main thread
		while (results.get() < 2)
			runMainLooper();
		service.stop();
	}

	/**
	 * Prints one line per response, or an error or no-match line, and always bumps the counter so
	 * the wait in run ends once both callbacks have run.
	 */
	private static void print(String operation, GNSearchResult result, AtomicInteger results) {
		if (result.isFailure())
			System.out.println(operation + ": error " + result.getErrCode() + " " + result.getErrMessage());
		else if (result.getResponses().length == 0)
			System.out.println(operation + ": no match (" + result.getStatusCode() + ")");
		for (GNSearchResponse response : result.getResponses())
			System.out.println(operation + ": " + response.getArtist() + " / " + response.getAlbumTitle()
					+ " / " + response.getTrackTitle());
		results.incrementAndGet();
	}

	private static void runMainLooper() throws InterruptedException {
		// idle() runs the tasks already posted to the main looper; the short sleep gives
		// background threads time to post more before the next pass.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}
}
