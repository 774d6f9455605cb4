/*
 * Robolectric tests of GNOperations' web-service calls, each against its own GNConfig and a
 * StandInWebService on a free local port. Most operations deliver their result to a listener on
 * the main looper, which GNTestSupport.search or await then drives. Calls that fail on empty input
 * or on a refused client are expected to call the listener before they return, so those tests read
 * the AtomicReference directly without waiting. The status and error codes checked here (9001 to
 * 9004, 5001 to 5004) are the ones these assertions expect.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixdavan.standin.StandInWebService;

@RunWith(RobolectricTestRunner.class)
public class GNWebServicesTest {
	private GNConfig config;
	/**
	 * Started in setUp and stopped in tearDown; any test that starts a second service stops that
	 * one itself.
	 */
	private StandInWebService service;

	@Before
	public void setUp() throws Exception {
		config = GNTestSupport.freshConfig(GNTestSupport.CLIENT_ID);
		service = GNTestSupport.startWebService(config, GNTestSupport.CLIENT_ID);
	}

	@After
	public void tearDown() {
		service.stop();
	}

	/**
	 * Same seed, same 6.5 s of 8000 Hz mono audio, so the same fingerprint each time; the
	 * fingerprint string is what addReference takes as a track's reference.
	 */
	private String streamFingerprint(long seed) throws Exception {
		AtomicReference<GNFingerprintResult> result = new AtomicReference<>();
		GNOperations.fingerprintMIDStreamFromPcm(result::set, config,
				new GNSampleBuffer(GNTestSupport.music(seed, 6.5, 8000, 1), 1, 8000));
		return GNTestSupport.await(result).getFingerprintData();
	}

	@Test
	public void searchByFingerprint() throws Exception {
		String fingerprint = streamFingerprint(11);
		service.addReference("T-1002-1", fingerprint);

		GNSearchResult found = GNTestSupport.search(l -> GNOperations.searchByFingerprint(l, config, fingerprint));
		assertFalse(found.getErrMessage(), found.isFailure());
		GNSearchResponse best = found.getBestResponse();
		assertEquals("T-1002-1", best.getTrackId());
		assertEquals("Aurora Loop", best.getTrackTitle());
		assertEquals("Northern Static", best.getAlbumTitle());
		// The query is the reference itself, so the match is expected at offset 0, and therefore
		// at position "0".
		assertEquals("0", best.getSongPosition());

		// Different music under another seed, expected to match no reference, gives 9001 and an
		// empty response array.
		String other = streamFingerprint(12);
		GNSearchResult none = GNTestSupport.search(l -> GNOperations.searchByFingerprint(l, config, other));
		assertEquals(9001, none.getStatusCode());
		assertEquals(0, none.getResponses().length);
	}

	@Test
	public void searchByText() throws Exception {
		// At EXTENDED level the album is expected to carry three genre entries, checked below.
		config.setProperty("content.genre.level", "EXTENDED");
		GNSearchResult found = GNTestSupport.search(l -> GNOperations.searchByText(l, config, "paper lanterns", null, "salt"));
		assertFalse(found.getErrMessage(), found.isFailure());
		assertEquals(1, found.getResponses().length);
		GNSearchResponse best = found.getBestResponse();
		assertEquals("Salt and Rope", best.getTrackTitle());
		assertEquals("Harbour Lights", best.getAlbumTitle());
		assertEquals("The Paper Lanterns", best.getArtist());
		assertEquals(3, best.getAlbumGenre().length);
		assertEquals("Rock", best.getAlbumGenre()[0].getData());
		assertEquals("store-1001", best.getAlbumLinkData()[0].getId());

		AtomicReference<GNSearchResult> empty = new AtomicReference<>();
		// Empty input is answered synchronously: empty.get() is read at once, so the listener must
		// already have run inside the call.
		GNOperations.searchByText(empty::set, config, "", null, "");
		assertEquals(9002, empty.get().getStatusCode());

		// A text search with no match also gives 9002, but this one goes through the looper.
		assertEquals(9002, GNTestSupport.search(l -> GNOperations.searchByText(l, config, "nobody", null, null)).getStatusCode());
	}

	@Test
	public void fetchByAlbumIdAndTrackId() throws Exception {
		GNSearchResult album = GNTestSupport.search(l -> GNOperations.fetchByAlbumId(l, config, "A-1001"));
		assertFalse(album.getErrMessage(), album.isFailure());
		assertEquals(2, album.getResponses().length);
		assertEquals("Lamplight Over Water", album.getResponses()[0].getTrackTitle());
		assertEquals(2, album.getResponses()[1].getTrackNumber());

		GNSearchResult track = GNTestSupport.search(l -> GNOperations.fetchByTrackId(l, config, "T-1002-2"));
		assertEquals(1, track.getResponses().length);
		assertEquals("Salt Flats", track.getBestResponse().getTrackTitle());
		assertEquals("A-1002", track.getBestResponse().getAlbumId());

		AtomicReference<GNSearchResult> empty = new AtomicReference<>();
		GNOperations.fetchByTrackId(empty::set, config, "");
		// An empty track id gives 9004 synchronously, and an unknown album id gives 9004 after the
		// round trip.
		assertEquals(9004, empty.get().getStatusCode());
		assertEquals(9004, GNTestSupport.search(l -> GNOperations.fetchByAlbumId(l, config, "A-9999")).getStatusCode());
	}

	@Test
	public void searchByLyricFragment() throws Exception {
		GNSearchResult found = GNTestSupport.search(l -> GNOperations.searchByLyricFragment(l, config, "the wind", ""));
		// An empty artist does not narrow the search, so all three tracks with the fragment come
		// back; naming an artist leaves two.
		assertEquals(3, found.getResponses().length);

		GNSearchResult byArtist = GNTestSupport.search(l -> GNOperations.searchByLyricFragment(l, config, "the wind", "Vera Holm"));
		assertEquals(2, byArtist.getResponses().length);
		assertEquals("Aurora Loop", byArtist.getBestResponse().getTrackTitle());
		assertEquals("T-1002-1", byArtist.getBestResponse().getTrackId());
		assertEquals("Northern Static", byArtist.getBestResponse().getAlbumTitle());

		AtomicReference<GNSearchResult> empty = new AtomicReference<>();
		GNOperations.searchByLyricFragment(empty::set, config, "", "");
		assertEquals(9003, empty.get().getStatusCode());
	}

	@Test
	public void cancelDropsTheListenersNextResult() throws Exception {
		List<GNSearchResult> results = new ArrayList<>();
		AtomicReference<GNSearchResult> last = new AtomicReference<>();
		GNSearchResultReady listener = r -> {
			results.add(r);
			last.set(r);
		};
		// The test expects cancel, called before any search, to drop the next result delivered to
		// this listener, leaving only the Paper Lanterns result.
		GNOperations.cancel(listener);
		GNOperations.searchByText(listener, config, "Vera Holm", null, null);
		GNOperations.searchByText(listener, config, "Paper Lanterns", null, null);
		GNTestSupport.await(last);
		// await stops at the first result; idling afterwards gives any second result time to
		// arrive, so a size of 1 means it never came.
		GNTestSupport.idle();

		assertEquals(1, results.size());
		assertEquals("The Paper Lanterns", results.get(0).getBestResponse().getArtist());
	}

	@Test
	public void registrationStoresTheUserId() throws Exception {
		// No user id exists before the first call; the first fetch is expected to register and
		// store one.
		assertNull(config.getUserId());
		assertFalse(GNTestSupport.search(l -> GNOperations.fetchByAlbumId(l, config, "A-1001")).isFailure());
		assertNotNull(config.getUserId());
	}

	@Test
	public void unknownClientIsRefused() throws Exception {
		// freshConfig resets GNConfig's statics, replacing the setUp config; this service accepts
		// only CLIENT_ID, so registration with this id fails.
		GNConfig unknown = GNTestSupport.freshConfig("777-UNKNOWN");
		StandInWebService other = GNTestSupport.startWebService(unknown, GNTestSupport.CLIENT_ID);
		try {
			GNSearchResult first = GNTestSupport.search(l -> GNOperations.fetchByAlbumId(l, unknown, "A-1001"));
			assertEquals(5004, first.getErrCode());
			assertEquals("Can't find registration information.", first.getErrMessage());

			AtomicReference<GNSearchResult> refused = new AtomicReference<>();
			GNOperations.searchByText(refused::set, unknown, "Vera Holm", null, null);
			// After the failed registration, a later call is expected to be refused at once with
			// 5003, without waiting on the looper.
			assertEquals(5003, refused.get().getErrCode());
		} finally {
			other.stop();
		}
	}

	@Test
	public void extrasAreFetchedFromTheirUrls() throws Exception {
		// Turning these on makes responses carry URLs, which the library is expected to fetch into
		// the review, biography and image fields.
		for (String key : new String[] { "content.review", "content.contributor.biography", "content.contributor.images", "content.coverart" })
			config.setProperty(key, "1");
		GNSearchResponse best = GNTestSupport.search(l -> GNOperations.fetchByTrackId(l, config, "T-1001-1")).getBestResponse();

		assertArrayEquals(new String[] { "A quiet record of coastal towns.", "Warm guitars and patient drums." }, best.getAlbumReview());
		assertEquals("The Paper Lanterns formed in a harbour town in 2004.", best.getArtistBiography()[0]);
		assertArrayEquals(resource("A-1001-artist.png"), best.getContributorImage().getData());
		assertArrayEquals(resource("A-1001-cover.png"), best.getCoverArt().getData());
	}

	private static byte[] resource(String name) throws Exception {
		// Reads the same PNG resources the service serves, for a byte-for-byte comparison; a
		// missing resource gives a null stream and a NullPointerException.
		try (InputStream in = StandInWebService.class.getResourceAsStream("/standin/" + name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void serverGoneGivesNetworkFailure() throws Exception {
		// A first successful call completes registration, so the failure after stop can only come
		// from the network.
		assertFalse(GNTestSupport.search(l -> GNOperations.fetchByAlbumId(l, config, "A-1001")).isFailure());
		service.stop();
		GNSearchResult result = GNTestSupport.search(l -> GNOperations.fetchByAlbumId(l, config, "A-1001"));
		assertEquals(5001, result.getErrCode());
		// The restart gives tearDown a running server to stop; it binds a new free port, and the
		// config is not pointed at it.
		service.start();
	}
}
