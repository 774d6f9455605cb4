/*
 * Writes cache bundles byte by byte with bundle, item, chunk, fp, album and deflate, loads them
 * through GNConfig.loadCache and checks what stream recognition then matches with the web service
 * unreachable. fp takes the file fingerprint of a whole track, so a 6.5 s slice from recognize
 * must match it at the slice's start. Loads within one test build on each other, which is how
 * skips, replacements and deletes are checked.
 */
package com.ixdavan.mmid.MobileSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The local cache, with no web service running: bundles in the format GNBundleIngest reads, written
 * here, loaded and matched against by stream recognition.
 */
@RunWith(RobolectricTestRunner.class)
public class GNLocalCacheTest {
	/**
	 * 8000 Hz 16-bit mono: 8000 × 2 bytes per second, used to slice tracks.
	 */
	private static final int BYTES_PER_SECOND = 16000;
	private static final long DAY = 24 * 3600 * 1000L;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private GNConfig config;
	/**
	 * 30 s tracks leave room for clips starting as late as 20 s and running 6.5 s.
	 */
	private final byte[] lamplight = GNTestSupport.music(31, 30, 8000, 1);
	private final byte[] saltFlats = GNTestSupport.music(32, 30, 8000, 1);

	@Before
	public void setUp() throws Exception {
		config = GNTestSupport.freshConfig(GNTestSupport.CLIENT_ID);
		// a port nothing listens on
		config.setProtectedProperty("webservices.hostname", "127.0.0.1:1");
		config.setProtectedProperty("webservices.httpsenabled", "0");
	}

	@Test
	public void loadMatchAndClear() throws Exception {
		// One bundle, two items: I-1 is plain with an extra type 4 chunk, and I-2 is encrypted
		// with compressed fingerprint and metadata; both must load.
		assertEquals(GNCacheStatusEnum.SUCCESS, load(bundle("B-1",
				item("I-1", 1, false, false, chunk(4, 0, new byte[8]), fp(lamplight, false), album(false, "Lamplight Over Water", "Lamplight Reprise")),
				item("I-2", 1, false, true, fp(saltFlats, true), album(true, "Salt Flats")))));

		assertTrack("Lamplight Over Water", 9.0, recognize(lamplight, 9.0));
		// asked for every match, each track of the matched fingerprint comes with its position
		config.setProperty("content.musicid.querypreference.singlebestmatch", "0");
		// Index 1 is the second track of the matched album, reported at the same position as the
		// first.
		GNSearchResponse[] both = recognize(lamplight, 9.0).getResponses();
		assertEquals("Lamplight Reprise", both[1].getTrackTitle());
		assertEquals(9000, Integer.parseInt(both[1].getSongPosition()), 20);
		config.setProperty("content.musicid.querypreference.singlebestmatch", "1");
		assertTrack("Salt Flats", 4.5, recognize(saltFlats, 4.5));
		// Mic recognition of 6.5 s from 20 s on must report 20 s too.
		GNTestSupport.feedMicrophone(GNTestSupport.slice(saltFlats, 20, 6.5, BYTES_PER_SECOND));
		assertTrack("Salt Flats", 20.0, GNTestSupport.search(l -> GNOperations.recognizeMIDStreamFromMic(l, config)));
		ShadowAudioRecord.clearSource();

		// Local-only, a track that is not in the cache gives status 9001.
		config.setProperty("lookupModeLocalOnly", "1");
		assertEquals(9001, recognize(GNTestSupport.music(33, 30, 8000, 1), 9.0).getStatusCode());
		// a match that throws still gives its read lock back
		GNConfig badBlocks = (GNConfig) config.clone();
		badBlocks.setProperty("content.musicid.querypreference.minfingerprintblockrequired", "x");
		assertThrows(NumberFormatException.class, () -> config.gnLocalLookUp.localMatch(new String[0], badBlocks));
		// clearCache then succeeds, and after it even lamplight gives 9001.
		assertEquals(GNCacheStatusEnum.SUCCESS, config.clearCache());
		assertEquals(9001, recognize(lamplight, 9.0).getStatusCode());
	}

	@Test
	public void bundleIdsRevisionsDeletesAndBadFiles() throws Exception {
		// The uncompressed fingerprints are built once, so every load below carries identical
		// fingerprint bytes.
		byte[] lamplightFp = fp(lamplight, false), saltFlatsFp = fp(saltFlats, false);
		config.setProperty("lookupModeLocalOnly", "1");
		assertEquals(GNCacheStatusEnum.SUCCESS, load(bundle("B-1",
				item("I-1", 2, false, false, lamplightFp, album(false, "Lamplight Over Water")),
				item("I-2", 1, false, false, saltFlatsFp, album(false, "Salt Flats", "Salt Flats Reprise")))));
		// the same bundle id again is skipped
		assertEquals(GNCacheStatusEnum.SUCCESS, load(bundle("B-1",
				item("I-2", 2, false, false, saltFlatsFp, album(false, "Salt Flats (live)")))));
		// Still the first bundle's title, so the repeated B-1 was ignored.
		assertTrack("Salt Flats", 4.5, recognize(saltFlats, 4.5));
		// a newer revision replaces an item, here one whose two tracks share a fingerprint, an older
		// one is skipped, a delete item removes one
		assertEquals(GNCacheStatusEnum.SUCCESS, load(bundle("B-2",
				item("I-1", 1, false, false, lamplightFp, album(false, "Lamplight (demo)")),
				item("I-2", 2, false, false, saltFlatsFp, album(false, "Salt Flats (live)")))));
		// I-1 keeps the title of revision 2 because revision 1 is older; I-2 moves to revision 2.
		assertTrack("Lamplight Over Water", 9.0, recognize(lamplight, 9.0));
		assertTrack("Salt Flats (live)", 4.5, recognize(saltFlats, 4.5));
		// a file holding one item and no bundle header loads too
		assertEquals(GNCacheStatusEnum.SUCCESS, load(item("I-1", 3, true, false)));
		assertEquals(9001, recognize(lamplight, 9.0).getStatusCode());

		byte[] good = bundle("B-3", item("I-3", 1, false, false, lamplightFp, album(false, "Lamplight")));
		// A bundle cut 40 bytes short is rejected as INVALID_BUNDLE; a path with no file gives
		// FILE_NOT_FOUND.
		assertEquals(GNCacheStatusEnum.INVALID_BUNDLE, load(Arrays.copyOf(good, good.length - 40)));
		assertEquals(GNCacheStatusEnum.FILE_NOT_FOUND, config.loadCache(new File(tmp.getRoot(), "none").getPath()));
	}

	/**
	 * Slices 6.5 s from fromSeconds and runs stream recognition on it through
	 * GNTestSupport.search.
	 */
	private GNSearchResult recognize(byte[] track, double fromSeconds) throws Exception {
		byte[] clip = GNTestSupport.slice(track, fromSeconds, 6.5, BYTES_PER_SECOND);
		return GNTestSupport.search(l -> GNOperations.recognizeMIDStreamFromPcm(l, config, new GNSampleBuffer(clip, 1, 8000)));
	}

	/**
	 * Checks a hit on the given title at fromSeconds within 20 ms; the album, artist and id come
	 * from album().
	 */
	private static void assertTrack(String title, double fromSeconds, GNSearchResult result) {
		assertFalse(result.getErrMessage(), result.isFailure());
		assertEquals(0, result.getStatusCode());
		GNSearchResponse best = result.getBestResponse();
		assertEquals(title, best.getTrackTitle());
		assertEquals("Harbour Lights", best.getAlbumTitle());
		assertEquals("The Paper Lanterns", best.getArtist());
		assertEquals("T-" + title, best.getTrackId());
		assertEquals(fromSeconds * 1000, Integer.parseInt(best.getSongPosition()), 20);
	}

	/** GNConfig.init sets the cache path up on a thread of its own; until then loading can't start */
	private GNCacheStatusEnum load(byte[] bundle) throws Exception {
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bundle);
		}
		// Retries up to 100 times, 20 ms apart, so for about 2 s, while the status is BUSY or
		// DB_UPDATE_FAILED.
		GNCacheStatusEnum status = config.loadCache(file.getPath());
		for (int i = 0; i < 100 && (status == GNCacheStatusEnum.BUSY || status == GNCacheStatusEnum.DB_UPDATE_FAILED); i++) {
			Thread.sleep(20);
			status = config.loadCache(file.getPath());
		}
		return status;
	}

	/**
	 * Layout: the 10-byte GNFPBUNDLE tag, 20 bytes starting with int 1, the id zero-padded to 64
	 * bytes, a 4-byte zero, then the items back to back; ByteBuffer writes big-endian ints.
	 */
	private static byte[] bundle(String id, byte[]... items) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("GNFPBUNDLE".getBytes());
		out.writeBytes(ByteBuffer.allocate(20).putInt(1).array());
		out.writeBytes(Arrays.copyOf(id.getBytes(), 64));
		out.writeBytes(ByteBuffer.allocate(4).putInt(0).array());
		for (byte[] item : items)
			out.writeBytes(item);
		return out.toByteArray();
	}

	/** valid from yesterday to tomorrow; an encrypted item's data travels in its first key */
	private static byte[] item(String id, int revision, boolean delete, boolean encrypted, byte[]... chunks) {
		// The date chunks span now − DAY to now + DAY, so the items are current whenever the test
		// runs.
		long now = System.currentTimeMillis();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Plain part: 64-byte id, 4-byte revision and 1-byte delete flag, then start (type 1) and
		// end (type 2) date chunks of 20 bytes each: type, version, size and an 8-byte time.
		data.writeBytes(Arrays.copyOf(id.getBytes(), 64));
		data.writeBytes(ByteBuffer.allocate(5).putInt(revision).put((byte) (delete ? 1 : 0)).array());
		data.writeBytes(ByteBuffer.allocate(40).putInt(1).putInt(1).putInt(20).putLong(now - DAY)
				.putInt(2).putInt(1).putInt(20).putLong(now + DAY).array());
		for (byte[] chunk : chunks)
			data.writeBytes(chunk);
		byte[] plain = data.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("GNFPBNDITM".getBytes());
		// Item header: the 10-byte GNFPBNDITM tag, then 28 bytes holding int 1, 16 zero bytes, the
		// total length and the encryption flag. 38 = 10 + 28, so for a plain item the length
		// covers tag, header and data.
		out.writeBytes(ByteBuffer.allocate(28).putInt(1).put(new byte[16]).putInt(38 + plain.length).putInt(encrypted ? 1 : 0).array());
		if (!encrypted)
			out.writeBytes(plain);
		else {
			// The encrypted form is the ciphertext's length and bytes, then 8 bytes holding int 4
			// and the 4 bytes of user.
			byte[] secret = GNBundleIngest.encrypt(plain, plain.length);
			out.writeBytes(ByteBuffer.allocate(4).putInt(secret.length).array());
			out.writeBytes(secret);
			out.writeBytes(ByteBuffer.allocate(8).putInt(4).put("user".getBytes()).array());
		}
		return out.toByteArray();
	}

	/** a fingerprint chunk: the file fingerprint of the whole track, its words big-endian */
	private byte[] fp(byte[] track, boolean compressed) throws Exception {
		AtomicReference<GNFingerprintResult> result = new AtomicReference<>();
		GNOperations.fingerprintMIDFileFromPcm(result::set, config, new GNSampleBuffer(track, 1, 8000));
		Matcher block = Pattern.compile("<FP_BLOCK[^>]*>([0-9a-f]*)<").matcher(GNTestSupport.await(result).getFingerprintData());
		block.find();
		// Turns the hex of the first FP_BLOCK into raw bytes.
		byte[] words = HexFormat.of().parseHex(block.group(1));
		if (!compressed)
			return chunk(3, 0, words);
		// each word XORed with the one before, as GNBundleIngest undoes it after inflating
		byte[] xored = words.clone();
		// Starts at byte 4 and XORs each byte with the one 4 bytes earlier in the original words,
		// so bytes 4–7 become word 1 XOR word 0 and word 0 stays as is.
		for (int i = 4; i < xored.length; i++)
			xored[i] ^= words[i - 4];
		return chunk(3, 1, deflate(xored));
	}

	/** album metadata of its tracks, each with the id "T-" and its title */
	private static byte[] album(boolean compressed, String... titles) {
		String artist = "<ARTIST><NAME_OFFICIAL><DISPLAY>The Paper Lanterns</DISPLAY></NAME_OFFICIAL></ARTIST>";
		StringBuilder tracks = new StringBuilder();
		for (String title : titles)
			tracks.append("<TRACK><GNID>T-" + title + "</GNID><TITLE_OFFICIAL><DISPLAY>" + title + "</DISPLAY></TITLE_OFFICIAL>" + artist + "</TRACK>");
		byte[] xml = ("<ALBUMS><ALBUM><GNID>A-1</GNID><PACKAGE_LANG LANG=\"eng\"/>" + artist
				+ "<TITLE_OFFICIAL><DISPLAY>Harbour Lights</DISPLAY></TITLE_OFFICIAL>" + tracks + "</ALBUM></ALBUMS>").getBytes();
		// Type 6 chunk; compression 1 means the payload is deflate()'s output.
		return compressed ? chunk(6, 1, deflate(xml)) : chunk(6, 0, xml);
	}

	/**
	 * 16-byte header of four big-endian ints: type, version 1, total size including the header,
	 * and compression flag; an 8-byte payload gives a size of 24.
	 */
	private static byte[] chunk(int type, int compression, byte[] payload) {
		return ByteBuffer.allocate(16 + payload.length).putInt(type).putInt(1).putInt(16 + payload.length)
				.putInt(compression).put(payload).array();
	}

	/** deflated, after the uncompressed length in eight hex digits */
	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		// The buffer has 64 bytes of room beyond the input; one deflate call fills it, and n is
		// how much was written.
		byte[] buffer = new byte[data.length + 64];
		int n = deflater.deflate(buffer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Eight lower-case hex digits, e.g. 1000 bytes becomes 000003e8, then Deflater's
		// zlib-wrapped output.
		out.writeBytes(String.format("%08x", data.length).getBytes());
		out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
